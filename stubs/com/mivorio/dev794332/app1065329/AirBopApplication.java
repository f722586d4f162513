package com.mivorio.dev794332.app1065329;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging service's Application class, which is not rebuilt here.
 * It registers for no messages and receives none.
 */
public class AirBopApplication extends Application {
}

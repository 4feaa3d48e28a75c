package net.mivorio.dev278432.app444400;

import android.app.Application;

/**
 * Base application of the AirBop push service. The push service isn't part of this build, so
 * nothing is registered for push.
 */
public class AirBopApplication extends Application {
}

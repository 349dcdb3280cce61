// Stand-in for the push-messaging client's Application base class: a bare Application.
package com.tortavex.suara.adzan.mp3.offline.adzan.merdu;

import android.app.Application;

public class AirBopApplication extends Application {
}

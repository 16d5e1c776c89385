// Stand-in for the Flutter engine's Android embedding: the host activity, here a plain Activity.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()

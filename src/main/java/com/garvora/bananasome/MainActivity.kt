/*
 * Declares the app's launch activity, inheriting Flutter's embedding behaviour unchanged.
 */
package com.garvora.bananasome

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()

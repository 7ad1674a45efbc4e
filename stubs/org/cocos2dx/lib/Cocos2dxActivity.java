// Stand-in for the cocos2d-x engine's activity, which no registry serves and which is not rebuilt here:
// a plain Activity that lets the app's own activities run without the engine.
package org.cocos2dx.lib;

import android.app.Activity;

public abstract class Cocos2dxActivity extends Activity {
}

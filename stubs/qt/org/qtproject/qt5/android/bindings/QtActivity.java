// Stand-in for Qt for Android's binding activity (org.qtproject.qt5.android.bindings.QtActivity),
// which belongs to Qt and is served by no registry. It loads no Qt: its dispatchKeyEvent stands in
// for Qt's input and keeps each KeyEvent it is handed, in order, for the host to read.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class QtActivity extends Activity {

    public final List<KeyEvent> m_keyEvents = new ArrayList<KeyEvent>();

    @Override
    public boolean dispatchKeyEvent(KeyEvent xKeyEvent) {
        m_keyEvents.add(xKeyEvent);

        return super.dispatchKeyEvent(xKeyEvent);
    }
}

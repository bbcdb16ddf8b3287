package com.belmevex.eupandroid;

import static com.belmevex.eupandroid.AppStartTest.sendBroadcast;
import static com.belmevex.eupandroid.AppStartTest.wedgeBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScanInputTest {

    private ActivityController<EUPActivity> mController;
    private EUPActivity mActivity;

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(EUPActivity.class).setup();
        mActivity = mController.get();
    }

    @After
    public void tearDown() {
        EUPBroadcastReceiver.setScanOutputKey(null);
    }

    private Intent scan(Intent xBroadcast) {
        sendBroadcast(mActivity, xBroadcast);

        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void scanOutputKeyNamesTheExtraAndEmptySetsTheDefaultBack() {
        EUPBroadcastReceiver.setScanOutputKey("com.example.scanner.data");
        assertEquals("4711", scan(wedgeBroadcast("com.example.scanner.data", "4711")).getStringExtra("com.belmevex.intentwedge.scan_output"));

        EUPBroadcastReceiver.setScanOutputKey("");
        Intent tStarted = scan(wedgeBroadcast("com.belmevex.intentwedge.scan_output", "0815"));
        assertEquals(EUPActivity.class.getName(), tStarted.getComponent().getClassName());
        assertEquals("0815", tStarted.getStringExtra("com.belmevex.intentwedge.scan_output"));
    }

    @Test
    public void framedDataUnderAnyKeyIsTheScanOutput() {
        Intent tBroadcast = wedgeBroadcast("com.example.scanner.data", "\u0002AB12\u0003");
        tBroadcast.putExtra("com.example.scanner.type", 7);

        assertEquals("\u0002AB12\u0003", scan(tBroadcast).getStringExtra("com.belmevex.intentwedge.scan_output"));
    }

    @Test
    public void dataThatIsNotFramedStartsNothing() {
        for(String tData : new String[]{"AB12\u0003", "\u0002AB12", "\u0002\u0003"}) {
            assertNull(tData, scan(wedgeBroadcast("com.example.scanner.data", tData)));
        }
    }

    @Test
    public void scanOutputThatIsNotTextOrHasNoCategoryStartsNothing() {
        Intent tBroadcast = new Intent("com.belmevex.intentwedge.action");
        tBroadcast.addCategory("com.belmevex.intentwedge.category");
        tBroadcast.putExtra("com.belmevex.intentwedge.scan_output", 4711);
        assertNull(scan(tBroadcast));

        assertNull(scan(new Intent("com.belmevex.intentwedge.action").putExtra("com.belmevex.intentwedge.scan_output", "\u0002AB12\u0003")));
    }

    @Test
    public void scanIsTypedAsKeyEvents() {
        mController.newIntent(scan(wedgeBroadcast("com.example.scanner.data", "\u0002AB12\u0003")));

        List<KeyEvent> tExpected = new ArrayList<KeyEvent>();
        tExpected.add(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, KeyEvent.META_CTRL_ON));
        tExpected.add(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_B, 0, KeyEvent.META_CTRL_ON));
        tExpected.addAll(Arrays.asList(KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("AB12".toCharArray())));
        tExpected.add(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON));
        tExpected.add(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C, 0, KeyEvent.META_CTRL_ON));

        assertEquals(describe(tExpected), describe(mActivity.m_keyEvents));

        mActivity.m_keyEvents.clear();
        mController.newIntent(new Intent(mActivity, EUPActivity.class));
        assertTrue(mActivity.m_keyEvents.isEmpty());
    }

    @Test
    public void controlCharactersAreCtrlKeysButUnmappedOnesPassUnchanged() {
        mActivity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "\u001c", 0, 0));
        assertEquals("[0:73:4096, 1:73:4096]", describe(mActivity.m_keyEvents));

        for(String tCharacter : new String[]{"\u001e", "\u001f", "\u007f"}) {
            mActivity.m_keyEvents.clear();
            KeyEvent tKeyEvent = new KeyEvent(SystemClock.uptimeMillis(), tCharacter, 0, 0);
            mActivity.dispatchKeyEvent(tKeyEvent);

            assertEquals(1, mActivity.m_keyEvents.size());
            assertSame(tKeyEvent, mActivity.m_keyEvents.get(0));
        }
    }

    private static String describe(List<KeyEvent> xKeyEvents) {
        List<String> tDescriptions = new ArrayList<String>();

        for(KeyEvent tKeyEvent : xKeyEvents) {
            tDescriptions.add(tKeyEvent.getAction() + ":" + tKeyEvent.getKeyCode() + ":" + tKeyEvent.getMetaState());
        }

        return tDescriptions.toString();
    }
}

/*
 * Exercises VisioClient against the mocked native engine in ShadowVisioClientNative: connection
 * and its loss, an incoming call, a multi-party call, photos, whiteboard sends and remote
 * commands. Every message the client posts is copied into mMessages by a handler on the main
 * looper, and await idles that looper and takes the first message with a given code. The shadow's
 * static methods push engine events, and the test then checks the keys of the message the client
 * posts and the client's state afterwards.
 */
package com.teldetor.mobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * VisioClient against the visio engine stand-in: messages reach the handler of the screen in front
 * with the keys it reads, and the client's state follows them.
 */
@RunWith(RobolectricTestRunner.class)
public class VisioClientTest {
    // The back-office stand-in holds the account whose password the engine checks
    @Rule
    public final AppHarness mApp = new AppHarness(false);
    /**
     * Only the handler callback and await touch this list, and both run on the main looper's
     * thread when idle() is called.
     */
    private final List<Message> mMessages = new ArrayList<>();
    private VisioClient mClient;

    @Before
    public void setUp() {
        // The harness gives each test a new engine and client; their messages come to this loop
        mClient = VisioClient.sInstance;
        // The looper recycles a message once it has been handled, so the callback keeps a copy
        // made by Message.obtain; otherwise the stored data could be cleared before await reads
        // it.
        mClient.setHandler(new Handler(getMainLooper(), message -> mMessages.add(Message.obtain(message))));
        mClient.init();
        CameraWrapper.createInstance(RuntimeEnvironment.getApplication(), CameraWrapper.CAMERA_FAKE);
    }

    /**
     * Waits for the next message of this code from the loop thread, and takes it.
     */
    private Bundle await(int what) throws InterruptedException {
        // About five seconds in all: 500 rounds, each running pending main-looper work and then
        // sleeping 10 ms, so that events posted from the engine's thread have time to arrive.
        for (int n = 0; n < 500; n++) {
            shadowOf(getMainLooper()).idle();
            for (Message message : mMessages) {
                if (message.what == what) {
                    // Removing and returning at once avoids iterating further over the changed
                    // list, and leaves any later message with the same code for the next await.
                    mMessages.remove(message);
                    return message.getData();
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("No message " + what + " in " + mMessages);
    }

    private void awaitResponse(int action, boolean result) throws InterruptedException {
        // Every reply to a client request arrives with code 104, carrying the request's action and
        // whether it succeeded.
        Bundle data = await(104);
        assertEquals(action, data.getInt("action"));
        assertEquals(result, data.getBoolean("result"));
    }

    private void connect() throws InterruptedException {
        mClient.connect("visio.example", 4433, AppHarness.LOGIN, "secret");
        awaitResponse(Messages.VISIO_CONNECT, true);
    }

    @Test
    public void connectsListsContactsAndLosesConnection() throws InterruptedException {
        // Contacts set on the engine only show on the client once it is connected.
        ShadowVisioClientNative.setContacts(new Contact("bob", "Bob", "Team", "bob@example.org", null, null, null, 0));
        assertTrue(mClient.getContacts().isEmpty());

        connect();
        assertTrue(mClient.isConnected());
        assertFalse(mClient.isConnectionLost());
        assertEquals("bob", mClient.getContacts().get(0).getLogin());

        ShadowVisioClientNative.loseConnection();
        // The loss is read only after this message is handled, so its state changes are checked
        // after the wait.
        await(115);
        assertFalse(mClient.isConnected());
        assertTrue(mClient.isConnectionLost());

        // A reconnection clears the loss
        connect();
        assertFalse(mClient.isConnectionLost());
    }

    @Test
    public void incomingCallIsAnsweredThenHungUp() throws InterruptedException {
        connect();
        ShadowVisioClientNative.raiseIncomingCall(new Contact("bob", "Bob", "Team", null, null, null, null, 0));
        Contact caller = await(106).getParcelable("contact");
        assertEquals("bob", caller.getLogin());
        assertTrue(mClient.isCalled());

        // The camera screen answers, the fake camera opening no camera
        assertFalse(mClient.setupCamera());
        awaitResponse(Messages.VISIO_JOIN, true);
        awaitResponse(Messages.VISIO_JOIN_MCU, true);

        mClient.uncall(false);
        awaitResponse(Messages.VISIO_UNCALL, true);
        await(103);
        assertFalse(mClient.isCalled());

        // Offline, without a session, hanging up closes the camera screen at once
        mClient.uncall(false);
        // A second hang-up with no call still posts the same closing code.
        await(103);
    }

    @Test
    public void multiCallJoinsTheSession() throws InterruptedException {
        connect();
        assertTrue(mClient.canCall());
        mClient.callMulti(new ArrayList<>(Arrays.asList("bob", "carol")));
        await(101);
        // Once the call is placed, canCall turns false, which is why the next call is refused.
        assertFalse(mClient.canCall());

        // A second call in the session is refused with an error
        mClient.callMulti(new ArrayList<>(Arrays.asList("dave")));
        assertEquals(Messages.ERROR_CANT_CALL, await(105).getInt("error"));
    }

    @Test
    public void photoReachesTheHandlerWithItsBytes() throws InterruptedException {
        assertTrue(mClient.photo(0));
        assertTrue(mClient.isTakingOrSendingPhotos());
        // A second photo request is refused while the first is still pending.
        assertFalse(mClient.photo(0));

        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        mClient.onPictureReceived(jpeg);
        assertTrue(await(108).getBoolean("result"));
        // Two messages follow one picture, 108 with the result and then 8 with the bytes, and
        // await takes each by its code.
        assertArrayEquals(jpeg, await(8).getByteArray("data"));
        assertFalse(mClient.isTakingOrSendingPhotos());
    }

    @Test
    public void whiteboardImageGivesProgressUpToItsTotal() throws InterruptedException {
        connect();
        mClient.callMulti(new ArrayList<>(Arrays.asList("bob")));
        await(101);

        mClient.sendImageByWhiteboard(new byte[40000], 2);
        assertTrue(mClient.isTakingOrSendingPhotos());
        Bundle progress = await(107);
        assertEquals(0, progress.getInt("progress"));
        // Progress starts at 0 and rises until it reaches the 40000 bytes sent, and every message
        // until then reports 40000 as the total.
        while (progress.getInt("progress") < 40000) {
            progress = await(107);
            assertEquals(40000, progress.getInt("total"));
        }
        // Then nothing is left to send
        assertEquals(0, await(107).getInt("total"));
        assertFalse(mClient.isTakingOrSendingPhotos());
    }

    @Test
    public void remoteCommandsReachTheHandlerWithTheirValues() throws InterruptedException {
        connect();
        mClient.callMulti(new ArrayList<>(Arrays.asList("bob")));
        await(101);

        ShadowVisioClientNative.raiseRemoteCommand(Messages.VISIO_ZOOM, 3);
        ShadowVisioClientNative.raiseRemoteCommand(Messages.VISIO_PHOTO, 7);
        // Each command comes back under its own code with its value under its own key, here 3 as
        // zoom and 7 as wbId.
        assertEquals(3, await(109).getInt("zoom"));
        assertEquals(7, await(111).getInt("wbId"));
    }
}

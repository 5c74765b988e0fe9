package com.fenbera.safephotopro;

import backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test against a fresh backend stand-in, with the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected BackendServer server;
    protected Host host;

    @Before
    public void startBackend() throws Exception {
        server = new BackendServer(0, folder.newFolder("backend")).start();
        System.setProperty("backend.url", server.url());
        host = new Host();
    }

    @After
    public void stopBackend() {
        server.stop();
    }
}

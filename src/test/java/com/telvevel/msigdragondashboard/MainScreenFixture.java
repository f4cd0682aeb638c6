package com.telvevel.msigdragondashboard;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

/** A page test's stand-in on 127.0.0.2 with a settings file of its own, and the main screen against it. */
abstract class MainScreenFixture {
    static final String SERVER = "127.0.0.2";
    private final String settingsName;
    Process standIn;
    ActivityController<MainActivity> controller;
    MainActivity main;

    MainScreenFixture(String settingsName) {
        this.settingsName = settingsName;
    }

    /** Starts the stand-in with the example settings, replaced as given. */
    void startStandIn(String... settings) throws Exception {
        standIn = TestSupport.startStandIn(SERVER, "--settings", TestSupport.settings(settingsName, settings).getPath());
    }

    /** Rewrites the stand-in's settings file, which it reads again at its next request. */
    void changeSettings(String... settings) throws IOException {
        TestSupport.settings(settingsName, settings);
    }

    void openMain() {
        controller = TestSupport.startMain(SERVER);
        main = controller.get();
    }

    @After
    public void tearDown() throws InterruptedException {
        if (standIn != null) standIn.destroyForcibly().waitFor();
        if (controller != null) controller.pause().stop().destroy();
    }
}

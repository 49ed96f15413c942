/*
 * Starts the phone against a server and checks that the first start shows the main menu and stores
 * one logo record. It then changes a setting, presses Exit and restarts, expecting the setting to
 * persist and a splash screen to appear before the menu.
 */
package com.weldatec.PicoRSS;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;


import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start, the init request, main menu, Exit. */
public class StartTest {

    @Test
    public void initStoresTheLogoShownOnLaterStartsAndExitSavesTheSettings() throws Exception {
        Phone phone = Phone.startWithServer();
        phone.waitForTitle("PicoRSS 3.0");
        assertEquals(Arrays.asList("Latest Articles", "My Feeds", "Add Feed", "Saved Pages", "Contacts", "Settings",
                "Tell A Friend", "Help"), phone.entries());
        // Opening with false makes the test fail if the first start never created this store,
        // instead of creating an empty one.
        RecordStore logo = RecordStore.openRecordStore("PicoRSSl", false);
        assertEquals(1, logo.getNumRecords());
        logo.closeRecordStore();

        PicoRSS.settings.pageRows = 7;
        phone.press("Exit");
        Phone next = Phone.restart();
        assertEquals(7, PicoRSS.settings.pageRows);
        next.waitFor("the stored logo", d -> d instanceof SplashScreen);
        next.waitForTitle("PicoRSS 3.0");
    }
}

package com.seldevo.handheld.treadreader_handheld.MainMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    // The minimum tread saved for a tyre: depths compare as numbers, not as text.
    @Test
    public void getMinComparesDepthsAsNumbers() {
        assertEquals("9.5", MainMenuActivity.getMin(Arrays.asList("10.2", "9.5", "11.0")));
    }
}

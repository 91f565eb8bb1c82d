/*
 * Checks that changeProperty keeps ten values, most recent first. After v0 to v11 are added,
 * setting v5 twice moves it to the front without a duplicate, and v1 and v0 fall off. A new Main
 * then reads the same list back.
 */
package org.belvetor.fbirndownloader;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

/**
 * Main's most-recently-used settings, kept in the properties file beside the program.
 */
public class MainTest {
	@Test
	public void changePropertyKeepsMostRecentFirstAndSurvivesRestart() {
		Main main = new Main();
		for (int i = 0; i < 12; i++)
			main.changeProperty("mruTest", "v" + i);
		main.changeProperty("mruTest", "v5");
		main.changeProperty("mruTest", "v5");
		Vector<String> expected = new Vector<String>(Arrays.asList("v5", "v11", "v10", "v9", "v8", "v7", "v6", "v4", "v3", "v2"));
		assertEquals(expected, main.getPropertySet("mruTest"));
		assertEquals(expected, new Main().getPropertySet("mruTest"));
	}
}

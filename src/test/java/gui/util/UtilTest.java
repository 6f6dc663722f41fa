/*
 * Checks that formateaRut groups digits by threes from the right and keeps the part after the
 * hyphen.
 */
package gui.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilTest {

	@Test
	public void formateaRut() {
		assertEquals("12.345.678-9", Util.formateaRut("12345678-9"));
		assertEquals("1.234.567-K", Util.formateaRut("1234567-K"));
		assertEquals("765-4", Util.formateaRut("765-4"));
	}
}

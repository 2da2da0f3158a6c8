package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import mobi.calrero.Navigator;

/**
 * Start, the licence check, the titles list, about and help, errors, exit, pause and resume.
 */
public class StartTest extends Phone {

	@Test
	public void startShowsTheRefusalOfTheLicenceServer() throws Exception {
		start();
		waitFor("the error screen", () -> Navigator.currentForm instanceof ErrorScreen && current() instanceof ListScreen);
		assertEquals("Licence registration refused for key 0000-0000-0000", ((ListScreen) current()).helpText);
		assertTrue(new AutoDrmStore().isDrmNew());
	}
}

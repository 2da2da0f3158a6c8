package unnamed;

import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;
import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

import mobi.calrero.MobiViewer;
import mobi.calrero.Navigator;

/**
 * The phone for the tests: MicroEmulator's MIDP implementation without a window, with the
 * device file of the Motorola key codes, and the stub content server of stubs/ on its port.
 * Each test starts a new MobiViewer the way the host does.
 */
public abstract class Phone {

	static final File OUTBOX = new File("target/test-outbox.log");
	static final String URL = "http://127.0.0.1:8765";
	private static Process server;
	private static MicroEmulator emulator;
	/**
	 * The phone's record stores, new for each test.
	 */
	private static RecordStoreManager records;
	static volatile boolean exited;
	MobiViewer viewer;
	private DisplayAccess displayAccess;

	@Rule
	public Timeout perTest = Timeout.seconds(120);

	@BeforeClass
	public static void startPhone() throws Exception {
		// Server and emulator start once for all test classes of the run, since @BeforeClass runs
		// for each class.
		if (server != null) {
			return;
		}
		// The java launcher runs the server as a single source file; port and outbox are its
		// arguments, and the port matches URL.
		server = new ProcessBuilder("java", "stubs/ContentServer.java", "8765", OUTBOX.getPath())
				.redirectErrorStream(true).start();
		// Nothing else stops the server, so it ends with the JVM.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
		// A null line means the server's output closed before it said it was listening.
		for (String line = out.readLine(); line == null || !line.contains("listening"); line = out.readLine()) {
			if (line == null) {
				fail("the stub server did not start");
			}
		}
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent component = new NoUiDisplayComponent();
			private InputMethod input = new J2SEInputMethod();
			private DeviceDisplay display = new J2SEDeviceDisplay(this);
			private FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return component;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// The leading slash makes the name absolute on the class path; the emulator's
				// lookup below passes the name as given.
				return Phone.class.getResourceAsStream("/" + name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		DeviceFactory.setDevice(DeviceImpl.create(context, Phone.class.getClassLoader(),
				"org/microemu/device/default/moto.xml", J2SEDevice.class));
		emulator = new MicroEmulator() {
			public RecordStoreManager getRecordStoreManager() {
				// The field is read on every call, so each test gets the stores cleanPhone made
				// for it.
				return records;
			}

			public Launcher getLauncher() {
				return null;
			}

			public String getAppProperty(String key) {
				return "MIDlet-Name".equals(key) ? "MobiViewer" : null;
			}

			public InputStream getResourceAsStream(String name) {
				return Phone.class.getResourceAsStream(name);
			}

			public void notifyDestroyed(MIDletContext context) {
				exited = true;
			}

			public void destroyMIDletContext(MIDletContext context) {
			}

			public int checkPermission(String permission) {
				// 1 grants every permission, so no prompt interrupts a test.
				return 1;
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		MIDletBridge.setMicroEmulator(emulator);
	}

	/**
	 * A clean phone: no stored keys or bookmarks, no titles, the first pages of every list.
	 */
	@Before
	public void cleanPhone() throws Exception {
		records = new MemoryRecordStoreManager();
		records.init(emulator);
		BaseForm.titles = null;
		BaseForm.expiredTitles = null;
		BaseForm.invalidTitles = null;
		BaseForm.mode = 0;
		RecordForm.history = new Vector();
		// The paging state of these forms is static and would otherwise carry into the next test.
		for (Class<?> list : new Class<?>[] { TitleCatalog.class, CategoryListForm.class, NamesPage.class,
				SubjectsForm.class, CustomCategoryForm.class, BookmarkScreen.class, PagedResultsForm.class,
				MainPage1.class }) {
			for (Field field : list.getDeclaredFields()) {
				if (field.getName().matches("pageIndex|pageOffset|page|moreRequested")) {
					field.setAccessible(true);
					// A byte field won't take an Integer through Field.set, so it gets a Byte
					// zero.
					field.set(null, field.getType() == byte.class ? (Object) (byte) 0 : (Object) 0);
				}
			}
		}
		// Cleared so main page 1 loads its items again.
		Field mainPage = MainPage1.class.getDeclaredField("items");
		mainPage.setAccessible(true);
		mainPage.set(null, null);
		Navigator.timeOut = 20;
		setting("url", URL);
		exited = false;
	}

	/**
	 * Ends the phone's display as the host does when a MIDlet ends, so that no paint of this test
	 * runs into the next.
	 */
	@After
	public void endPhone() {
		// Null when the test never started the MIDlet.
		if (displayAccess != null) {
			displayAccess.clean();
		}
	}

	/**
	 * Changes a setting of system.properties for the test.
	 */
	static void setting(String key, String value) throws Exception {
		// Loaded first, so the change is made on the loaded settings.
		Messages.load();
		Field properties = Messages.class.getDeclaredField("properties");
		properties.setAccessible(true);
		((java.util.Hashtable) properties.get(null)).put(key, value);
	}

	/**
	 * Starts the MIDlet as the host does.
	 */
	final void start() throws Exception {
		viewer = new MobiViewer();
		MIDletBridge.setCurrentMIDlet(viewer);
		MIDletBridge.getMIDletAccess(viewer).startApp();
		displayAccess = MIDletBridge.getMIDletAccess(viewer).getDisplayAccess();
	}

	/**
	 * Behind the licence check: the titles set as a successful check leaves them.
	 */
	final void startWithTitles(String... idsAndNames) throws Exception {
		Vector titles = new Vector();
		for (int i = 0; i < idsAndNames.length; i += 2) {
			// Arguments come in id, name pairs; an odd count throws on the missing name.
			BookTitle title = new BookTitle();
			title.id = idsAndNames[i];
			title.name = idsAndNames[i + 1];
			title.locale = "en";
			titles.addElement(title);
		}
		BaseForm.titles = titles;
		start();
	}

	final Displayable current() {
		return viewer.getDisplay().getCurrent();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 20 s, then waits 150 ms more once the condition holds.
		long end = System.currentTimeMillis() + 20000;
		while (!Boolean.TRUE.equals(condition.call())) {
			if (System.currentTimeMillis() > end) {
				fail("waited in vain for " + what);
			}
			Thread.sleep(50);
		}
		Thread.sleep(150);
	}

	/**
	 * Waits until the form of the name is shown on a list screen, and gives its rows.
	 */
	final String[] list(final String form) throws Exception {
		// The form must be the current one and its list the screen shown; without the null check,
		// a null controller and no screen would pass.
		waitFor(form, () -> Navigator.currentForm != null && form.equals(Navigator.currentForm.getFormName())
				&& current() == Navigator.currentForm.controller && current() != null);
		return rows(Navigator.currentForm.controller);
	}

	/**
	 * Waits until the list shown has as many rows.
	 */
	final String[] rows(final int count) throws Exception {
		waitFor(count + " rows", () -> current() instanceof ListScreen
				&& current() == Navigator.currentForm.controller && rows((ListScreen) current()).length == count);
		return rows((ListScreen) current());
	}

	static String[] rows(ListScreen screen) throws Exception {
		// A list with no items reads as no rows.
		String[] rows = (String[]) field(screen, "items");
		return rows == null ? new String[0] : rows;
	}

	/** A field of the object's class, private ones too. */
	static Object field(Object object, String name) throws Exception {
		// getDeclaredField sees only the object's own class, not its superclasses.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}

	static int number(Object object, String name) throws Exception {
		return ((Number) field(object, name)).intValue();
	}

	/**
	 * Waits for a record (or help, about) page to be shown.
	 */
	final RecordScreen record(final String heading) throws Exception {
		waitFor("record " + heading, () -> current() instanceof RecordScreen
				&& heading.equals(field(current(), "headerText")));
		RecordScreen screen = (RecordScreen) current();
		screen.refresh();
		return screen;
	}

	/** Opens the common oak: main page 1, 2 and 3 of the title. */
	final RecordScreen oak() throws Exception {
		startWithTitles("T1", "Pocket Guide to Trees and Birds");
		list("mainPage1.mobi");
		press('1');
		list("mainPage2.mobi");
		press('1');
		list("mainPage3.mobi");
		press('1');
		return record("Broadleaf trees - Common Oak");
	}

	/** Waits for a confirmation and gives its text. */
	final String confirmation() throws Exception {
		waitFor("a confirmation", () -> current() instanceof Form);
		return ((StringItem) ((Form) current()).get(0)).getText();
	}

	final TextBox textBox() throws Exception {
		waitFor("a text box", () -> current() instanceof TextBox);
		return (TextBox) current();
	}

	/**
	 * Presses the keys on the screen shown, as the phone sends them: on the event thread, between
	 * its paints.
	 */
	final void press(int... keys) throws Exception {
		for (int key : keys) {
			// The screen is taken before the key is queued, so the key goes to the screen shown at
			// the press.
			Displayable screen = current();
			CountDownLatch done = new CountDownLatch(1);
			Throwable[] thrown = new Throwable[1];
			// callSerially runs the key on the event thread between paints; the test thread waits
			// up to 20 s and rethrows what the key threw.
			viewer.getDisplay().callSerially(() -> {
				try {
					pressOn(screen, key);
				} catch (Throwable e) {
					thrown[0] = e;
				} finally {
					done.countDown();
				}
			});
			if (!done.await(20, TimeUnit.SECONDS)) {
				fail("the key " + key + " was not handled");
			}
			if (thrown[0] != null) {
				throw new AssertionError("the key " + key, thrown[0]);
			}
			// 100 ms between keys.
			Thread.sleep(100);
		}
	}

	private static void pressOn(Displayable screen, int key) {
		if (screen instanceof ListScreen) {
			((ListScreen) screen).keyPressed(key);
		} else if (screen instanceof RecordScreen) {
			((RecordScreen) screen).keyPressed(key);
		} else if (screen instanceof TextEditorForm) {
			((TextEditorForm) screen).keyPressed(key);
		} else if (screen instanceof ImageViewer) {
			((ImageViewer) screen).keyPressed(key);
		} else {
			fail("no key screen: " + screen);
		}
		// Every screen but the text editor is refreshed after each key.
		if (!(screen instanceof TextEditorForm)) {
			((BaseScreen) screen).refresh();
		}
	}

	/**
	 * Picks an entry of the options menu of the screen shown by its digit key.
	 */
	final void menu(String label) throws Exception {
		BaseForm form = current() instanceof RecordScreen ? RecordFormOf() : Navigator.currentForm;
		int index = form.menuLabels.indexOf(label);
		// Index 0 has no digit key and fails here, as does a label not in the menu.
		if (index < 1) {
			fail(label + " is not in the menu " + form.menuLabels);
		}
		// -21 opens the options menu, then the digit of the index picks the entry.
		press(-21, Character.forDigit(index, 10));
	}

	private BaseForm RecordFormOf() throws Exception {
		return (BaseForm) field(current(), "controller");
	}

	/**
	 * Presses the command of the priority on the screen shown (a text box or a confirmation).
	 */
	final void command(int priority) throws Exception {
		Displayable screen = current();
		// Both are non-public on MicroEmulator's Displayable, so they are reached by reflection.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object command : (Vector) commands.invoke(screen)) {
			// The first command of the priority is triggered through the screen's own listener.
			if (((Command) command).getPriority() == priority) {
				((CommandListener) listener.invoke(screen)).commandAction((Command) command, screen);
				return;
			}
		}
		fail("no command " + priority + " on " + screen);
	}

	static String outbox() throws Exception {
		// No file means nothing has been sent yet, so the empty string.
		return OUTBOX.exists() ? new String(Files.readAllBytes(OUTBOX.toPath()), "UTF-8") : "";
	}
}

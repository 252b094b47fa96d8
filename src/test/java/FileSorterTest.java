/*
 * Tests the FileSorter window end to end: it is built on the Swing event thread, its private
 * fields are read and set by reflection, its buttons are clicked, and the modal file choosers and
 * questions it opens are answered. Each test points user.home at a fresh temporary folder before
 * any window is built, and tearDown disposes every window and restores the property. Tests use
 * helpers throughout: click queues a button press, inDialog and press poll for a showing dialog,
 * and waitFor polls the log text until an operation reports its end. Source files are named
 * f01.txt upward and hold their own name, so expected folder contents can be listed exactly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real File Sorter window: its buttons are clicked and its modal dialogs are answered
 * by pressing their own buttons. Every test runs with user.home in a temporary folder.
 */
public class FileSorterTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Read when the test instance is created, before setUp changes the property, so tearDown can
	 * put the real value back.
	 */
	private final String savedHome = System.getProperty("user.home");
	private File home;
	private File src;

	@Before
	public void setUp() throws Exception {
		// home and src are separate folders, so a test can tell which one a chooser opens in and
		// whether sorting left the source files alone.
		home = tmp.newFolder("home");
		src = tmp.newFolder("src");
		// This must happen before a FileSorter is built, because the window's first chooser folder
		// and its default output both follow user.home.
		System.setProperty("user.home", home.getPath());
	}

	@After
	public void tearDown() throws Exception {
		// Disposing every window, leftover dialogs included, stops a later test's inDialog from
		// finding this test's dialogs.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				w.dispose();
			}
			return null;
		});
		System.setProperty("user.home", savedHome);
	}

	@Test
	public void startShowsWindowAndVersionLog() throws Exception {
		// The window made by main is not returned, so the loop polls for the first showing
		// FileSorter frame.
		FileSorter.main(new String[0]);
		FileSorter fs = waitFor(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof FileSorter && f.isShowing()) {
					return (FileSorter) f;
				}
			}
			return null;
		});
		assertEquals("File Sorter", fs.getTitle());
		String[] lines = log(fs).split("\n");
		assertEquals("FileSorter version: 1.0.00", lines[0]);
		assertTrue(lines[1].startsWith("Java path:  "));
		assertTrue(lines[2].startsWith("OS name: "));
		assertTrue(lines[3].startsWith("Launched from: "));
		// Sorting stays disabled until a file selection has been made.
		assertFalse(button(fs, "Sort Files").isEnabled());
	}

	@Test
	public void selectFilesOpensInLastSourceFolderAndEnablesSort() throws Exception {
		FileSorter fs = open();
		File[] files = makeFiles(2);
		click(fs, "Select Files");
		// With no source chosen yet, the chooser starts in home, the temporary user.home.
		assertEquals(home, inDialog(JFileChooser.class, null).getCurrentDirectory());
		String before = log(fs);
		// Cancelling must neither log anything nor enable sorting.
		press("Cancel");
		assertEquals(before, log(fs));
		assertFalse(button(fs, "Sort Files").isEnabled());

		selectFiles(fs, files);
		assertTrue(log(fs).endsWith("2 files selected.\n"));
		assertTrue(button(fs, "Sort Files").isEnabled());

		click(fs, "Select Files");
		// After a selection, the chooser reopens in src, the folder the chosen files came from.
		assertEquals(src, inDialog(JFileChooser.class, null).getCurrentDirectory());
		press("Cancel");
		// The second cancel keeps the earlier selection of 2 files.
		assertEquals(2, ((File[]) field(fs, "srcFiles")).length);
	}

	@Test
	public void selectDestinationIsWhereTheNextSortWrites() throws Exception {
		FileSorter fs = open();
		File dst = tmp.newFolder("dst");
		selectDestination(fs, dst);
		selectFiles(fs, makeFiles(2));
		type(fs, "tfShotsPerStack", "2");
		// 2 files at 2 per stack split evenly, so no question is asked and null is passed.
		sort(fs, null);
		assertHolds(new File(dst, "Stack_0001"), "f01.txt", "f02.txt");
		assertFalse(new File(home, "Stack_0001").exists());
	}

	@Test
	public void sortModeSwitchEnablesOnlyItsFields() throws Exception {
		FileSorter fs = open();
		JComponent rows = field(fs, "tfNumRows");
		JComponent columns = field(fs, "tfNumColumns");
		choose(fs, "cbSortMode", "Row/Column");
		assertTrue(rows.isEnabled() && columns.isEnabled());
		assertFalse(stack(fs).isEnabled());
		choose(fs, "cbSortMode", "Pics per Stack");
		assertFalse(rows.isEnabled() || columns.isEnabled());
		assertTrue(stack(fs).isEnabled());
	}

	@Test
	public void picsPerStackAsksBeforeUnevenSplitAndCopiesInOrder() throws Exception {
		FileSorter fs = open();
		selectFiles(fs, makeFiles(5));
		type(fs, "tfShotsPerStack", "2");
		// 5 files at 2 per stack do not split evenly, so a question appears; answering No must
		// write nothing.
		sort(fs, "No");
		assertTrue(log(fs).endsWith("Sort aborted.\n"));
		assertFalse(new File(home, "Stack_0001").exists());
		// Answering Yes gives stacks of 2, 2 and 1, which is the 3 directories in the log.
		sort(fs, "Yes");
		assertHolds(new File(home, "Stack_0001"), "f01.txt", "f02.txt");
		assertHolds(new File(home, "Stack_0002"), "f03.txt", "f04.txt");
		assertHolds(new File(home, "Stack_0003"), "f05.txt");
		// Copy mode leaves all 5 source files in place.
		assertEquals(5, src.list().length);
		String log = log(fs);
		assertTrue(log.indexOf("Creating 3 directories.\n") < log.indexOf("Sort complete.\n"));
		assertFalse(log.contains("Could not"));
	}

	@Test
	public void picsPerStackZeroIsRaisedToOne() throws Exception {
		FileSorter fs = open();
		selectFiles(fs, makeFiles(2));
		// Zero is replaced by 1 and written back into the field; 2 files divide evenly by 1, so no
		// question is asked and each file gets its own stack.
		type(fs, "tfShotsPerStack", "0");
		sort(fs, null);
		assertEquals("1", text(fs, "tfShotsPerStack"));
		assertHolds(new File(home, "Stack_0001"), "f01.txt");
		assertHolds(new File(home, "Stack_0002"), "f02.txt");
	}

	@Test
	public void moveLeavesNothingInSource() throws Exception {
		FileSorter fs = open();
		selectFiles(fs, makeFiles(4));
		type(fs, "tfShotsPerStack", "2");
		choose(fs, "cbFileOperation", "Move");
		sort(fs, null);
		assertHolds(new File(home, "Stack_0001"), "f01.txt", "f02.txt");
		assertHolds(new File(home, "Stack_0002"), "f03.txt", "f04.txt");
		// Move mode empties the source folder.
		assertEquals(0, src.list().length);
	}

	@Test
	public void rowColumnGridUsesTypedPrefix() throws Exception {
		FileSorter fs = open();
		selectFiles(fs, makeFiles(12));
		type(fs, "ftPrefix", "Cell_");
		// 12 files over 2 rows by 3 columns is 6 cells of 2, filled row by row: R1_C1 gets f01 and
		// f02, R1_C2 gets f03 and f04, and so on, which is why n steps by 2.
		gridSort(fs, "2", "3");
		int n = 1;
		for (int r = 1; r <= 2; r++) {
			for (int c = 1; c <= 3; c++) {
				File dir = new File(home, String.format("Cell_R%04d_C%04d", r, c));
				assertHolds(dir, String.format("f%02d.txt", n), String.format("f%02d.txt", n + 1));
				n += 2;
			}
		}
		assertFalse(new File(home, "Stack_R0001_C0001").exists());
		File dst = tmp.newFolder("dst");
		selectDestination(fs, dst);
		// makeFiles rewrites f01 to f12 and adds f13, so 13 files over 6 cells do not split evenly
		// and the question is answered Yes.
		selectFiles(fs, makeFiles(13));
		sort(fs, "Yes");
		// Cells take 3 files each: R1_C1 f01 to f03 through R2_C1 f10 to f12, leaving only f13 for
		// R2_C2.
		assertHolds(new File(dst, "Cell_R0002_C0001"), "f10.txt", "f11.txt", "f12.txt");
		assertHolds(new File(dst, "Cell_R0002_C0002"), "f13.txt");
	}

	@Test
	public void rowsOnlyGivesEachRowAConsecutiveBlock() throws Exception {
		FileSorter fs = open();
		selectFiles(fs, makeFiles(6));
		// A column count of 0 yields folders named by row only, with 6 / 3 = 2 files each.
		gridSort(fs, "3", "0");
		assertHolds(new File(home, "Stack_R0001"), "f01.txt", "f02.txt");
		assertHolds(new File(home, "Stack_R0002"), "f03.txt", "f04.txt");
		assertHolds(new File(home, "Stack_R0003"), "f05.txt", "f06.txt");
		assertFalse(log(fs).contains("Could not copy file"));
	}

	@Test
	public void columnsOnlyGivesEachColumnAConsecutiveBlock() throws Exception {
		FileSorter fs = open();
		selectFiles(fs, makeFiles(6));
		// A row count of 0 yields column folders only; 6 / 2 = 3 files each, and no third column
		// appears.
		gridSort(fs, "0", "2");
		assertHolds(new File(home, "Stack_C0001"), "f01.txt", "f02.txt", "f03.txt");
		assertHolds(new File(home, "Stack_C0002"), "f04.txt", "f05.txt", "f06.txt");
		assertFalse(new File(home, "Stack_C0003").exists());
		assertFalse(log(fs).contains("Could not copy file"));
	}

	@Test
	public void settingsKeptAcrossRuns() throws Exception {
		FileSorter fs = open();
		// These are the values a first run shows when the temporary home holds no saved settings.
		assertEquals("Stack_", text(fs, "ftPrefix"));
		assertEquals(Arrays.asList("10", "10", "10"),
				Arrays.asList(text(fs, "tfShotsPerStack"), text(fs, "tfNumRows"), text(fs, "tfNumColumns")));
		assertEquals("Copy", ((JComboBox<?>) field(fs, "cbFileOperation")).getSelectedItem());
		assertEquals("Pics per Stack", ((JComboBox<?>) field(fs, "cbSortMode")).getSelectedItem());

		selectFiles(fs, makeFiles(2));
		File dst = tmp.newFolder("dst");
		selectDestination(fs, dst);
		type(fs, "ftPrefix", "Pic_");
		type(fs, "tfShotsPerStack", "3");
		type(fs, "tfNumRows", "4");
		type(fs, "tfNumColumns", "5");
		choose(fs, "cbFileOperation", "Move");
		choose(fs, "cbSortMode", "Row/Column");
		// The shutdown hook calls WriteConfig; it is called here as the hook would call it.
		Method write = FileSorter.class.getDeclaredMethod("WriteConfig");
		write.setAccessible(true);
		onEdt(() -> write.invoke(fs));

		// A fresh window reads the settings WriteConfig just saved under the same user.home.
		FileSorter next = open();
		assertEquals("Pic_", text(next, "ftPrefix"));
		assertEquals(Arrays.asList("3", "4", "5"),
				Arrays.asList(text(next, "tfShotsPerStack"), text(next, "tfNumRows"), text(next, "tfNumColumns")));
		assertEquals("Move", ((JComboBox<?>) field(next, "cbFileOperation")).getSelectedItem());
		assertEquals("Row/Column", ((JComboBox<?>) field(next, "cbSortMode")).getSelectedItem());
		// Restoring Row/Column mode must also disable the per-stack field.
		assertFalse(stack(next).isEnabled());
		// The remembered folders are the source of the selected files and the chosen destination.
		assertEquals(src, field(next, "lastSrcDir"));
		assertEquals(dst, field(next, "lastDstDir"));
	}

	/**
	 * The window is built and shown on the event thread, as Swing components must be.
	 */
	private FileSorter open() throws Exception {
		return onEdt(() -> {
			FileSorter fs = new FileSorter();
			fs.setVisible(true);
			return fs;
		});
	}

	/**
	 * Two-digit names make alphabetical order match creation order; rewriting an existing name
	 * overwrites it.
	 */
	private File[] makeFiles(int count) throws Exception {
		File[] files = new File[count];
		for (int i = 0; i < count; i++) {
			files[i] = new File(src, String.format("f%02d.txt", i + 1));
			Files.write(files[i].toPath(), files[i].getName().getBytes());
		}
		return files;
	}

	/**
	 * list returns null for a missing folder; the names are sorted because list gives no fixed
	 * order, and an extra or missing file fails the comparison.
	 */
	private static void assertHolds(File dir, String... files) {
		String[] list = dir.list();
		assertTrue(dir + " is missing", list != null);
		Arrays.sort(list);
		assertEquals(Arrays.asList(files), Arrays.asList(list));
	}

	private void selectFiles(FileSorter fs, File[] files) throws Exception {
		approve(fs, "Select Files", files);
		// The log line is awaited so that the selection has been stored before the next step runs.
		waitFor(() -> log(fs).endsWith(files.length + " files selected.\n") ? true : null);
	}

	private static void selectDestination(FileSorter fs, File dir) throws Exception {
		approve(fs, "Select Destination", dir);
		waitFor(() -> log(fs).endsWith("Destination dir: " + dir + "\n") ? true : null);
	}

	/** Clicks the button, selects the files in the chooser it opens and presses its approve button. */
	private static void approve(FileSorter fs, String button, File... files) throws Exception {
		click(fs, button);
		// The chooser's mode decides the call: several files when multi-selection is on, else only
		// the first.
		JFileChooser chooser = inDialog(JFileChooser.class, null);
		onEdt(() -> {
			if (chooser.isMultiSelectionEnabled()) {
				chooser.setSelectedFiles(files);
			} else {
				chooser.setSelectedFile(files[0]);
			}
			return null;
		});
		// The approve button's text is read from the chooser's UI rather than assumed.
		press(chooser.getUI().getApproveButtonText(chooser));
	}

	private void gridSort(FileSorter fs, String rows, String columns) throws Exception {
		choose(fs, "cbSortMode", "Row/Column");
		type(fs, "tfNumRows", rows);
		type(fs, "tfNumColumns", columns);
		// No answer is given, so callers must pick counts that split the files evenly.
		sort(fs, null);
	}

	/** Clicks Sort Files, answers the "Continue?" question if one is given, and waits for the end. */
	private void sort(FileSorter fs, String answer) throws Exception {
		click(fs, "Sort Files");
		if (answer != null) {
			press(answer);
		}
		// A question left unanswered here means neither line is logged and waitFor times out.
		waitFor(() -> log(fs).endsWith("Sort complete.\n") || log(fs).endsWith("Sort aborted.\n") ? true
				: null);
	}

	/** Clicks later, since a click that opens a modal dialog only returns when the dialog closes. */
	private static void click(FileSorter fs, String text) throws Exception {
		AbstractButton b = button(fs, text);
		// Run through onEdt, a doClick that opens a modal dialog would block until the dialog
		// closed, so the click is queued instead.
		EventQueue.invokeLater(b::doClick);
	}

	private static void choose(FileSorter fs, String combo, String item) throws Exception {
		JComboBox<?> box = field(fs, combo);
		onEdt(() -> {
			box.setSelectedItem(item);
			return null;
		});
	}

	/** Waits for a showing modal dialog and presses its button with the given text. */
	private static void press(String text) throws Exception {
		AbstractButton b = inDialog(AbstractButton.class, text);
		onEdt(() -> {
			b.doClick();
			return null;
		});
		// Waiting until the pressed button stops showing confirms its dialog has closed.
		waitFor(() -> b.isShowing() ? null : true);
	}

	/** Waits for a showing modal dialog that holds a component of the type (a button by its text). */
	private static <T extends Component> T inDialog(Class<T> type, String text) throws Exception {
		return waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Only showing JDialogs are searched, so the main frame's own buttons are never
				// matched here.
				T found = w instanceof JDialog && w.isShowing() ? find(w, type, text) : null;
				if (found != null) {
					return found;
				}
			}
			return null;
		});
	}

	private static AbstractButton button(FileSorter fs, String text) throws Exception {
		return onEdt(() -> find(fs, AbstractButton.class, text));
	}

	private static <T extends Component> T find(Container parent, Class<T> type, String text) {
		for (Component c : parent.getComponents()) {
			// The text is compared only when one is given, so callers pass a text only with
			// AbstractButton.
			if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))) {
				return type.cast(c);
			}
			// The search is depth-first and returns the first match in component order.
			if (c instanceof Container) {
				T found = find((Container) c, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static JComponent stack(FileSorter fs) throws Exception {
		return field(fs, "tfShotsPerStack");
	}

	private static void type(FileSorter fs, String name, String text) throws Exception {
		JTextField textField = field(fs, name);
		onEdt(() -> {
			textField.setText(text);
			return null;
		});
	}

	private static String text(FileSorter fs, String name) throws Exception {
		return ((JTextField) field(fs, name)).getText();
	}

	private static String log(FileSorter fs) throws Exception {
		// The log area is read on the event thread, while the window may still be writing to it.
		return onEdt(() -> ((JTextArea) field(fs, "textAreaLogger")).getText());
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(FileSorter fs, String name) throws Exception {
		Field f = FileSorter.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(fs);
	}

	private static <T> T onEdt(Callable<T> call) throws Exception {
		// invokeAndWait cannot be called from the dispatch thread, so the call runs directly when
		// already there.
		if (EventQueue.isDispatchThread()) {
			return call.call();
		}
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		// Exceptions thrown on the event thread are kept and rethrown here, so they fail the test
		// in its own thread.
		EventQueue.invokeAndWait(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw error.get();
		}
		return result.get();
	}

	/** Polls on the event thread until the call returns non-null, for at most 20 seconds. */
	private static <T> T waitFor(Callable<T> call) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			T value = onEdt(call);
			if (value != null) {
				return value;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting on the window");
	}
}

/*
 * Tests a MIDlet that lists file-system roots, folders and .lng files, opens a .lng file as a form
 * of text fields, and saves edited values back. A one-time setup builds a phone memory under a
 * temporary home and starts MicroEmulator headless. Before each test the list is walked back to
 * the roots. Helpers drive the UI by selecting list items and pressing commands by label. Other
 * helpers read and write the .lng layout: a short pair count, then UTF strings alternating key and
 * value.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Drives the MIDlet as MicroEmulator runs it, on a phone memory with the roots E/ and F/.
 */
public class MidletTest
{
	/**
	 * Root of the emulated phone memory, set once by start and shared by every test.
	 */
	private static File memory;

	@BeforeClass
	public static void start() throws Exception
	{
		File home = Files.createTempDirectory("home").toFile();
		memory = new File(home, ".microemulator/filesystem");
		// E/ gets lang with a subfolder and an empty notes.txt, which the listing checks expect to
		// be left out because it is not a .lng file; F/ stays empty.
		new File(memory, "E/lang/sub").mkdirs();
		new File(memory, "F").mkdirs();
		new FileOutputStream(new File(memory, "E/lang/notes.txt")).close();
		// The memory lies under this home, so the property must be set before the emulator starts.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "Midlet"});
	}

	@Before
	public void toRoots()
	{
		// Climbs while the first item is ".."; the deepest folder, E/lang/sub, needs three steps,
		// so four bounds the loop.
		for (int depth = 0; depth < 4 && Midlet.mdl.m_list.getString(0).equals(".."); depth++)
		{
			select("..");
		}
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/**
	 * Waits until the display has handled the screens set so far.
	 */
	private static Displayable current() throws Exception
	{
		// callSerially runs after the events already queued, so waiting on it makes screen changes
		// visible; the assert fails the test after five seconds.
		CountDownLatch handled = new CountDownLatch(1);
		Midlet.dsp.callSerially(handled::countDown);
		assertTrue(handled.await(5, TimeUnit.SECONDS));
		return display().getCurrent();
	}

	private static String[] items()
	{
		String[] items = new String[Midlet.mdl.m_list.size()];
		for (int i = 0; i < items.length; i++)
		{
			items[i] = Midlet.mdl.m_list.getString(i);
		}
		return items;
	}

	private static String[] roots()
	{
		String[] roots = items();
		Arrays.sort(roots);
		return roots;
	}

	private static void select(String item)
	{
		List list = Midlet.mdl.m_list;
		list.setSelectedIndex(Arrays.asList(items()).indexOf(item), true);
		display().commandAction(List.SELECT_COMMAND, list);
	}

	private static void press(String label) throws Exception
	{
		Displayable current = current();
		// getCommands is not public, so it is reached by reflection and yields a Vector of
		// Command.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		for (Object command : (Vector) getCommands.invoke(current))
		{
			if (((Command) command).getLabel().equals(label))
			{
				display().commandAction((Command) command, current);
				return;
			}
		}
		// A label missing from the current screen fails the test.
		throw new AssertionError("no command " + label);
	}

	private static File write(String path, String... pairs) throws Exception
	{
		File file = new File(memory, path);
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		// The count is half the strings, so pairs must have even length; ("k", "v") writes 1 and
		// then two strings.
		out.writeShort(pairs.length / 2);
		for (String text : pairs)
		{
			out.writeUTF(text);
		}
		out.close();
		return file;
	}

	private static String[] read(File file) throws Exception
	{
		DataInputStream in = new DataInputStream(new FileInputStream(file));
		String[] pairs = new String[in.readShort() * 2];
		for (int i = 0; i < pairs.length; i++)
		{
			pairs[i] = in.readUTF();
		}
		// Trailing bytes would mean a save left stale data behind the new pairs.
		assertEquals("bytes left after the pairs", -1, in.read());
		in.close();
		return pairs;
	}

	private static Form open(String name) throws Exception
	{
		// Walks from the roots, so the list must be at the roots, as toRoots leaves it.
		select("E/");
		select("lang/");
		select(name);
		return (Form) current();
	}

	@Test
	public void startListsRoots() throws Exception
	{
		assertArrayEquals(new String[] {"E/", "F/"}, roots());
		assertSame(Midlet.mdl.m_list, current());
	}

	@Test
	public void browseShowsFoldersAndLngFilesAndGoesUp() throws Exception
	{
		write("E/lang/ru.lng", "k", "v");
		select("E/");
		select("lang/");
		select("..");
		select("lang/");
		assertArrayEquals(new String[] {"..", "sub/", "ru.lng"}, items());
		File sub = new File(memory, "E/lang/sub");
		File moved = new File(memory, "E/moved");
		// With the folder moved away, selecting the listed "sub/" fails; the test expects an Alert
		// and a list holding only "..".
		sub.renameTo(moved);
		select("sub/");
		moved.renameTo(sub);
		assertTrue(current() instanceof Alert);
		assertArrayEquals(new String[] {".."}, items());
		// Three ".." steps lead back up to the roots.
		select("..");
		select("..");
		select("..");
		assertArrayEquals(new String[] {"E/", "F/"}, roots());
		assertSame(Midlet.mdl.m_list, current());
	}

	@Test
	public void openShowsEachValueInOrder() throws Exception
	{
		File file = write("E/lang/ru.lng", "hello", "Привет", "bye", "Пока");
		Form form = open("ru.lng");
		assertEquals(2, form.size());
		assertEquals("Привет", ((TextField) form.get(0)).getString());
		assertEquals("Пока", ((TextField) form.get(1)).getString());
		press("Назад");
		// Dropping the last byte truncates the final UTF string, so reopening must fail with an
		// Alert.
		RandomAccessFile cut = new RandomAccessFile(file, "rw");
		cut.setLength(file.length() - 1);
		cut.close();
		select("ru.lng");
		assertTrue(current() instanceof Alert);
	}

	@Test
	public void saveRewritesValuesAndKeepsKeys() throws Exception
	{
		File file = write("E/lang/ru.lng", "hello", "Привет", "bye", "Пока");
		Form form = open("ru.lng");
		((TextField) form.get(0)).setString("Hi");
		press("Сохранить");
		assertArrayEquals(new String[] {"hello", "Hi", "bye", "Пока"}, read(file));
		assertEquals("LNG успешно изменен!", ((Alert) current()).getString());
	}

	@Test
	public void saveFailureShowsErrorMessage() throws Exception
	{
		File folder = write("E/lang/ru.lng", "k", "v").getParentFile();
		open("ru.lng");
		File moved = new File(memory, "E/moved");
		// Moving the folder makes the save target missing, so the Alert must show an error instead
		// of the success text.
		folder.renameTo(moved);
		press("Сохранить");
		moved.renameTo(folder);
		String text = ((Alert) current()).getString();
		assertTrue(text.length() > 0);
		assertNotEquals("LNG успешно изменен!", text);
	}

	@Test
	public void backShowsListAndLeavesFileUnchanged() throws Exception
	{
		File file = write("E/lang/ru.lng", "hello", "Привет");
		Form form = open("ru.lng");
		((TextField) form.get(0)).setString("Hi");
		press("Назад");
		assertSame(Midlet.mdl.m_list, current());
		// Back discards the edit; the file keeps its original pairs.
		assertArrayEquals(new String[] {"hello", "Привет"}, read(file));
	}
}

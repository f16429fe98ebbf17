import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements CommandListener
{	
	public List m_list;
	public static DataInputStream di;
	/**
	 * "/" means the list of roots; otherwise the path ends with '/', for example "E:/music/".
	 */
	private String currentPath;
	private String urlPrefix;
	private String rootPath;
	private String extension;
	public static FileConnection fc, inputFile;
	private Enumeration entries;
	private Image folderIcon, fileIcon;
	public static Display dsp;
	public static Midlet mdl;	
		
	public Midlet() throws IOException 
	{
		dsp = Display.getDisplay(this);
		mdl = this;		
		folderIcon = Image.createImage("/res/Folder.png");
		fileIcon = Image.createImage("/res/File.png");
		rootPath = "/";
		currentPath = rootPath;
		extension = ".lng";
		urlPrefix = "file:///";
	}
	
	private String selectedItem()
	{
		return m_list.getString(m_list.getSelectedIndex());
	}

	public void commandAction(Command c, Displayable s)
	{
		if (s == m_list) 
		{		
			try 
			{
				String item = selectedItem();
				
				if (selectedItem().toLowerCase().endsWith(extension)) 
				{					
					inputFile = (FileConnection) Connector.open(urlPrefix + currentPath + selectedItem(), Connector.READ);	
					di = inputFile.openDataInputStream();
					LngEditor editor = new LngEditor(urlPrefix + currentPath + selectedItem());
					editor.show();
					return;
				}
				
				// At the root the chosen item is a root name, which becomes the whole path.
				if (currentPath.equals(rootPath)) 
				{
					currentPath = item;
				} 
				else 
				{
					if (item.equals("..")) 
					{
						// The search starts before the trailing '/', so it finds the parent's
						// slash: for "E:/music/" pos is 2, giving "E:/". For "E:/" there is no
						// earlier slash, so pos is -1 and the root list is shown.
						int pos = currentPath.lastIndexOf('/', currentPath.length() - 2);

						if (pos != -1) 
						{
							currentPath = currentPath.substring(0, pos + 1);
						} 
						else 
						{
							currentPath = rootPath;
						}
					} 
					else 
					{
						// Folder names end with '/', so joining them keeps the path ending with
						// '/'.
						currentPath = currentPath + item;
					}
				}
				
				// Rebuilds the list for the new path.
				startApp();
			} 
			catch (IOException e) 
			{
				Alert(e.getMessage());
			}
		}	
	}

	public static void Alert(String Text)
	{
		Alert alert = new Alert("Внимание", Text, null, AlertType.INFO);
		// FOREVER keeps the message up until the user dismisses it.
		alert.setTimeout(Alert.FOREVER);
		dsp.setCurrent(alert);
	}
	
	
	protected void destroyApp(boolean unconditional) {}

	protected void pauseApp() {}

	protected void startApp()
	{
		m_list = new List("FuckLNG", List.IMPLICIT);
		m_list.setCommandListener(this);
		// Set before filling, so an alert for a failed listing shows over this list.
		dsp.setCurrent(m_list);
		try 
		{
			if (rootPath.equals(currentPath)) 
			{
				entries = FileSystemRegistry.listRoots();
			} 
			else 
			{
				fc = (FileConnection) Connector.open(urlPrefix + currentPath, Connector.READ);
				// ".." comes first, so a folder that cannot be listed can still be left.
				m_list.append("..", null);
				entries = fc.list();
			}

			Vector fileNames = new Vector();
			String currentName;		
		
			while (entries.hasMoreElements()) 
			{
				currentName = (String) entries.nextElement();

				// Names ending with '/' are folders and are appended at once, while matching files
				// are held back and appended after them, so folders always come before files.
				if (currentName.endsWith(rootPath)) 
				{
					m_list.append(currentName, folderIcon);
				} 
				else 
				{
					// The extension check ignores case, so ".LNG" files are listed as well.
					if (currentName.toLowerCase().endsWith(extension)) 
					{	
						fileNames.addElement(currentName);
					}	
				}
			}

			for (int i = 0; i < fileNames.size(); i++) 
			{
				currentName = (String) fileNames.elementAt(i);
				m_list.append(currentName, fileIcon);
			}
			
			if (fc != null) 
			{
				fc.close();
			}			
		} 
		catch (IOException ioe) 
		{
			Alert(ioe.getMessage());
		}
	}
}

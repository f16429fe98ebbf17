/*
 * Edits a binary file of string pairs laid out as a 16-bit count followed by that many pairs of
 * UTF strings, a key then a value. show reads the pairs from the input stream that Midlet has
 * already opened for the same file, so Midlet must open it before calling show. It makes one text
 * field per value and keeps the keys aside, then closes the stream and the file. The save command
 * rewrites the file at fileUrl in the same layout, using the edited field text.
 */
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class LngEditor implements CommandListener
{

	private String fileUrl;
	private TextField[] fields;
	/**
	 * Number of pairs read; keys and fields are index-aligned and both have this length.
	 */
	private int count;
	private Form form;
	private Command backCommand;
	private Command saveCommand;
	/**
	 * Keys are never shown and are written back unchanged, in their original order.
	 */
	private String[] keys;
	
	public LngEditor(String fileUrl) 
	{		
		this.fileUrl = fileUrl;	
		backCommand = new Command("Назад", Command.CANCEL, 0);
		saveCommand = new Command("Сохранить", Command.OK, 0);
	}
	
	public final void show() 
	{
		form = new Form("LNG");
		try 
		{			

			count = Midlet.di.readShort();

			fields = new TextField[count];
			keys = new String[count];
		
			for (int rowIndex = 0; rowIndex < count; rowIndex++) 
			{
				keys[rowIndex] = Midlet.di.readUTF();
				// The value becomes the field text, with an empty label and a 1000-character
				// limit.
				fields[rowIndex] = new TextField("", Midlet.di.readUTF(), 1000, TextField.ANY);				
				form.append(fields[rowIndex]);
			}
		} 
		catch (IOException ex) 
		{	
			// After a read failure the form is not shown; the alert takes the screen instead.
			Midlet.Alert(ex.toString());
			return;
		}
		finally
		{
			try
			{
				// Runs on success and failure alike, because the editor keeps its own copies of
				// every string.
				Midlet.di.close();
				Midlet.inputFile.close();
			}
			catch (IOException ex)
			{
			}
		}
		
		form.addCommand(saveCommand);
		form.addCommand(backCommand);
		form.setCommandListener(this);			
		Midlet.dsp.setCurrent(form);
	}

	public final void commandAction(Command c, Displayable s) 
	{
		if (c == backCommand) 
		{
			Midlet.dsp.setCurrent(Midlet.mdl.m_list);
			return;
		}
	
		if (s == form) 
		{	
			try 
			{
				// The old file is deleted and a new one created, so no bytes of a longer old file
				// can remain after the new data.
				FileConnection currentFile = (FileConnection) Connector.open(fileUrl);

				if (currentFile.exists()) 
				{
					currentFile.delete();		
				}

				currentFile.create();	
				DataOutputStream output = currentFile.openDataOutputStream();
				
				// Same layout as show reads, so a saved file can be opened again.
				output.writeShort(count);
				
				for (int rowIndex = 0; rowIndex < count; rowIndex++) 
				{
					output.writeUTF(keys[rowIndex]);
					output.writeUTF(fields[rowIndex].getString());
				}
				
				output.close();
				currentFile.close();				
				Midlet.Alert("LNG успешно изменен!");
			} 
			catch (IOException ex) 
			{
				Midlet.Alert(ex.getMessage());
			}
		}			
	}
}

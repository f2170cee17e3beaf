/*
 * Serializable pair of a name and a list of strings; getItems returns the stored list itself,
 * which stays null until setItems is called.
 */
package app.prefs;

import java.io.Serializable;
import java.util.ArrayList;

public class PlayList implements Serializable {
	
	private String name;
	private ArrayList<String> items;
	
	public PlayList() 
	{
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public ArrayList<String> getItems()
	{
		return items;
	}
	
	public void setItems(ArrayList<String> items)
	{
		this.items = items;
	}
}

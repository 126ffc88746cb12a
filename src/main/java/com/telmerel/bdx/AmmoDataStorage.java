package com.telmerel.bdx;

public abstract class AmmoDataStorage 
{
	private long id;
	
	/**
	 * Subclass hooks run here, before the subclass's own field initializers have executed.
	 */
	public AmmoDataStorage(long id)
	{
		setID(id);
		// An ID of -1 means a new entry that starts from default values
		if(id == -1)
		{
			applyDefaults();
		}
		else
		{
			load();
		}
	}
	
	protected abstract void applyDefaults();
	public abstract void load();
	
	public void setID(long id) { this.id = id; }

}

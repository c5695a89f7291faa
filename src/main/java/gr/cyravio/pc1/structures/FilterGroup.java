package gr.cyravio.pc1.structures;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * isChecked true means the whole group is selected with no single child filter.
 * returnSelectedFilters then yields empty text.
 */
public class FilterGroup implements Serializable {
	
	private static final long serialVersionUID = 5359739704367312192L;
	private String filterTitle;
	private String filterKey;
	private boolean isChecked = true;
	/**
	 * Filter must be serializable for this group to serialize.
	 */
	private ArrayList<Filter> childFilters = new ArrayList<Filter>();

	public String getFilterTitle() {
		return filterTitle;
	}

	public void setFilterTitle(String filterTitle) {
		this.filterTitle = filterTitle;
	}

	public String getFilterKey() {
		return filterKey;
	}

	public void setFilterKey(String filterKey) {
		this.filterKey = filterKey;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}

	public void addFilter(Filter filter) {
		this.childFilters.add(filter);
	}

	public Filter getFilter(int position) {
		return this.childFilters.get(position);
	}

	public int filterCount() {
		return this.childFilters.size();
	}
	
	public void uncheckFilters(){
		for(int i=0;i<this.childFilters.size();i++){
			this.childFilters.get(i).setFilterIsChecked(false);
		}
	}
	
	/**
	 * Finds the pair whose name equals filterKey, such as "fid-412" in "fid-412=145130". For each
	 * '|'-separated value, here 145130, the first child whose key equals it is checked, and the
	 * group is unchecked.
	 * Any exception, for example a null url, is ignored.
	 */
	public void SetCheckedByUrl(String url)
	{
		try {
			
			//"fid-412=145130&fid-95=106667&subcode=-145130&fpp=-7299"
			String[] arr=url.split("&");
			for (int i=0;i<arr.length;i++)
			{
				if (arr[i].startsWith("fid-"))
				{
					//"fid-412=145130"
					String[] arrFID= arr[i].split("=");
					// Parts without exactly one '=' are skipped.
					if (arrFID.length==2)
					{
						
						if (arrFID[0].equals(this.filterKey))
						{	
							String[] values = arrFID[1].split("\\|");
							boolean matched = false;
							for (int v=0;v<values.length;v++)
							{
								for (int cf=0;cf<this.childFilters.size();cf++)
								{
									if (this.childFilters.get(cf).getFilterKey().equals(values[v]))
									{
										this.setChecked(false);
										this.childFilters.get(cf).setFilterIsChecked(true);
										matched = true;
										break;
									}
								}
							}
							// Stops after the first matching pair, so later pairs for the same key
							// are not applied.
							if (matched)
								return;
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}
	/**
	 * Builds "&key=a|b" from the checked children, for example "&fid-328=97112|97113". The result
	 * is empty when the group is checked or no child is checked.
	 */
	public String returnSelectedFilters() {
		String selectedFilters="";
		if (!this.isChecked) {
			//fid-328=97112|97113&fid-330=97165|97247|97281
			for (int index = 0; index < this.filterCount(); index++) {
				if (this.childFilters.get(index).getFilterIsChecked()) {
					// The first match writes the "&key=" prefix, and each later match adds a '|'
					// separator.
					if (!selectedFilters.equals(""))
						selectedFilters = selectedFilters + "|";
					else
						selectedFilters = "&" + this.getFilterKey()+"=";
					selectedFilters = selectedFilters
							+ this.childFilters.get(index).getFilterKey();
				}
			}
		}
		return selectedFilters;
	}

}

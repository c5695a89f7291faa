/*
 * Base fragment that records its tag and arguments as a breadcrumb when its view is created, and
 * registers itself as ExtendedFragmentManager's current fragment on resume. Both onPause and
 * onResume also request garbage collection.
 */
package gr.cyravio.pc1.objects;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import gr.cyravio.pc1.statics.Breadcrumbs;
import gr.cyravio.pc1.statics.ExtendedFragmentManager;

public class subFragment extends Fragment {

    /**
     * Set to false before the view is created to keep this fragment out of the breadcrumb trail.
     */
    public boolean updateBreadcrumbsOnCreate = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (updateBreadcrumbsOnCreate)
			Breadcrumbs.UpdateBreadcrumb(getTag(), null, getArguments());
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
    public void onPause() {
        super.onPause();
        try {
        	System.gc();
        } catch (Exception e) { }
    }
	
	@Override
    public void onResume() {
		super.onResume();
        ExtendedFragmentManager.currentFragment = this;
        try {
        	System.gc();
        } catch (Exception e) { }
    }
}

/*
 * Shows the fragment_c1 layout, and when its next button is pressed, swaps the activity's ivTest
 * image to the down arrow. The image view is looked up in the activity's layout, not the
 * fragment's, and the log records whether it was found.
 */
package com.telvevel.msigdragondashboard;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class C1Fragment extends RootFragment  {
	private ImageView ivGroupIndicator;
	
	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_c1, container, false);
		rootView.findViewById(R.id.next_button)
		.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				enterNextFragment();
			}
		});
		
		// enterNextFragment depends on this lookup having found the view, so the activity must
		// already contain ivTest when this view is created.
		ivGroupIndicator = (ImageView) getActivity().findViewById(R.id.ivTest);
		if(ivGroupIndicator == null){
			Log.d("not got it","not got it");
		} else {
			Log.d("got it","got it");
		}
		
		return rootView;
	}

	
	
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void enterNextFragment() {
		ivGroupIndicator.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down));
	}
	
}

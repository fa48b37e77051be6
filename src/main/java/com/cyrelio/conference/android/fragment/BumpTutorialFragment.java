/*
 * Shows one of three tutorial pages, chosen by the EXTRA_PAGE_NUM argument. Next replaces this
 * fragment in R.id.fragment_frame with a new instance for the following page and adds the change
 * to the back stack. The entry is named STATE_BEGINNING only when leaving page 1, so that entry
 * can be popped by name. Back defers to the activity. Play calls onTutorialCompleted, which
 * requires the host activity to be a NetworkingActivity.
 */
package com.cyrelio.conference.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrelio.conference.android.R;
import com.cyrelio.conference.android.activity.NetworkingActivity;

public class BumpTutorialFragment extends Fragment implements  View.OnClickListener {
	public static final String EXTRA_PAGE_NUM 	= "BumpTutorialFragment_PageNum";
	public static final String STATE_BEGINNING	= "FirstPage";
	
	private int mPageNum = 1;
	
	@Override
    public View onCreateView(	LayoutInflater inflater, 
    							ViewGroup container,
                                Bundle savedInstanceState ) 
	{
		int id;

		Bundle args = getArguments();
		if( args != null )
			mPageNum = args.getInt(EXTRA_PAGE_NUM, 1);
		
		// Any number other than 2 or 3 shows page 1, as does a missing argument; 4, for instance,
		// inflates tutorial_page_1.
		switch( mPageNum )
		{
			case 2:
				id = R.layout.tutorial_page_2;
				break;
				
			case 3:
				id = R.layout.tutorial_page_3;
				break;
			
			default:
				id = R.layout.tutorial_page_1;
				break;
		}
		
		return inflater.inflate(id, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// A page layout may lack some of these buttons, so the missing ones are skipped.
		View button = view.findViewById(R.id.tutorial_next);
		if( button != null )
			button.setOnClickListener(this);
		
		button = view.findViewById(R.id.tutorial_back);
		if( button != null )
			button.setOnClickListener(this);
		
		button = view.findViewById(R.id.tutorial_play);
		if( button != null )
			button.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) 
	{
		switch( v.getId() )
		{
			case R.id.tutorial_next:
				Bundle args = new Bundle();
				// From page 2, for example, the new fragment gets 3.
				args.putInt(EXTRA_PAGE_NUM, (mPageNum + 1));
				
				Fragment newFragment = Fragment.instantiate(getActivity(), BumpTutorialFragment.class.getName(), args);

				getFragmentManager().beginTransaction()
									.replace( R.id.fragment_frame, newFragment )
									.setTransition(	FragmentTransaction.TRANSIT_FRAGMENT_FADE )
									.addToBackStack(mPageNum == 1 ? STATE_BEGINNING : null)
									.commit();
				break;
				
			case R.id.tutorial_back:
				// Will go back or exit if the stack is empty
				getActivity().onBackPressed();
				break;
				
			case R.id.tutorial_play:
				((NetworkingActivity)getActivity()).onTutorialCompleted();
				break;
				
			default:
				break;
		}
		
	}
}

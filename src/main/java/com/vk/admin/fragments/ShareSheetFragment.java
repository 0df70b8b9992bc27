/*
 * Bottom sheet that lists titles with icons and reports the tapped position to a listener, then
 * dismisses itself. show() stores titles and icons in the arguments, so they survive recreation.
 * The listener is held only in a field. When it is missing at attach time, onAttach takes the
 * activity's content fragment if that fragment implements the listener interface. It polls every
 * 200 ms while that fragment is still null.
 */
package com.vk.admin.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.admin.R;
import com.vk.admin.activities.BaseActivity;
import com.vk.admin.adapters.IconListAdapter;
import com.vk.admin.fragments.base.BaseFragment;

import java.util.ArrayList;

public class ShareSheetFragment extends BottomSheetDialogFragment {

    private RecyclerView recyclerView;
    private ShareSheetFragment.OnItemSelectedListener listener;

    /**
     * Create a menu sheet fragment and show it with the activity's fragment manager.
     *
     * @param context        the fragment's context (required to get the fragment manager)
     * @param titles         the menu item titles
     * @param icons          the menu item icons
     * @param onItemSelected the item click selected listener
     * @return the menu sheet fragment, or null if the context is not a BaseActivity
     */
    public static ShareSheetFragment show(Context context, ArrayList<String> titles, ArrayList<Integer> icons, ShareSheetFragment.OnItemSelectedListener onItemSelected) {
        // Returns null without showing anything for other contexts. If showing throws, the
        // exception is printed and the unshown sheet is still returned.
        if(context instanceof BaseActivity){
            ShareSheetFragment sheetDialog = new ShareSheetFragment();
            try {
                Bundle args = new Bundle();
                args.putStringArrayList("titles", titles);
                args.putIntegerArrayList("icons", icons);
                sheetDialog.setArguments(args);
                sheetDialog.setListener(onItemSelected);
                sheetDialog.show(((BaseActivity) context).getSupportFragmentManager(), "sheet_dialog");
            }catch (Exception ex){
                ex.printStackTrace();
            }
            return sheetDialog;
        }
        return null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onDetach() {
        // Cleared so the sheet does not keep a reference to a listener from the old activity.
        // onAttach looks it up again.
        listener = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // dismiss() does not end this method, so inflation still proceeds.
        if (getActivity() == null) {
            dismiss();
        }
        View view = inflater.inflate(R.layout.share_sheet_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<Integer> icons = new ArrayList<>();
        // Without arguments the adapter gets two empty lists and shows no rows.
        if(getArguments()!=null){
            titles = getArguments().getStringArrayList("titles");
            icons = getArguments().getIntegerArrayList("icons");
        }
        IconListAdapter adapter = new IconListAdapter(getActivity(), titles, icons);
        recyclerView.setAdapter(adapter);
        adapter.setListener(new IconListAdapter.OnIconClickListener() {
            @Override
            public void onItemClick(int position) {
                // Taps with no listener still dismiss the sheet.
                if(listener!=null){
                    listener.onItemSelected2(position);
                }
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setListener(ShareSheetFragment.OnItemSelectedListener listener){
        this.listener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs only when setListener has not already supplied a listener. A content fragment that
        // exists but does not implement the interface leaves the listener null with no retry.
        if(listener == null){
            if(context instanceof BaseActivity){
                BaseFragment fragment = ((BaseActivity) context).contentFragment;
                if(fragment instanceof OnItemSelectedListener){
                    listener = (OnItemSelectedListener) fragment;
                }
                else if(fragment == null){
                    loadListenerFromActivity();
                }
            }
        }
    }

    // Retries every 200 ms until the activity's content fragment is available
    private void loadListenerFromActivity(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The sheet may have detached during the delay; getActivity() then is not a
                // BaseActivity and polling stops. The Handler posts to the looper of the thread
                // that created it.
                FragmentActivity activity = getActivity();
                if(activity instanceof BaseActivity){
                    BaseFragment fragment = ((BaseActivity)activity).contentFragment;
                    if(fragment instanceof OnItemSelectedListener){
                        listener = (OnItemSelectedListener) fragment;
                    }
                    else if(fragment == null){
                        loadListenerFromActivity();
                    }
                }
            }
        }, 200);

    }

    public interface OnItemSelectedListener{
        void onItemSelected2(int position);
    }
}

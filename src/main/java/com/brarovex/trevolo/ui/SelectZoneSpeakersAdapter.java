/*
 * Backs a list of checkable speaker rows used to build or edit a zone, together with an EditText
 * that holds the zone name. Ticking a row adds its speaker to a separate selection list and sets
 * the speaker's checked flag. Unticking removes it and clears the flag, so the flag and the list
 * move together. Callers read the result through getSelectSpeakerList, getZoneName and, when a
 * master speaker was given, getZone.
 */
package com.brarovex.trevolo.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.brarovex.trevolo.R;
import com.microchip.ja.android.controller.JBAZoneController;
import com.microchip.ja.android.manager.JBAZone;
import com.microchip.ja.android.models.JBASpeaker;
import com.microchip.ja.android.models.JBAZoneInfo;

import java.util.ArrayList;
import java.util.List;

public class SelectZoneSpeakersAdapter extends ArrayAdapter<JBASpeaker>{
    private JBAZoneController mZoneController = JBAZoneController.getInstance();
    private Context mContext;
    private ArrayList<JBASpeaker> mSpeakerList;
    private ArrayList<JBASpeaker> mNewSpeakerList;
    private EditText mEditText;
    private JBASpeaker mMasterSpeaker;
    private JBAZoneInfo mZoneInfo;
    private int mMasterIndex;

    public SelectZoneSpeakersAdapter(Context context, int resource,
                                     List<JBASpeaker> objects, EditText et) {
        super(context, resource);
        // Create mode. The list is cast, not copied, so it must be an ArrayList, and the checked
        // flags below are written onto the caller's own speaker objects. The selection starts
        // empty.
        mSpeakerList = (ArrayList<JBASpeaker>) objects;

        //pre-set for every speaker to false
        for(JBASpeaker speaker : objects){
            speaker.setChecked(false);
        }
        mContext = context;
        mEditText = et;
        mNewSpeakerList = new ArrayList<JBASpeaker>();
    }

    public SelectZoneSpeakersAdapter(Context context, int resource,
                                     List<JBASpeaker> objects, EditText et, JBASpeaker masterSpeaker){
        super(context, resource);
        mSpeakerList = (ArrayList<JBASpeaker>) objects;
        mContext = context;
        mMasterSpeaker = masterSpeaker;
        mEditText = et;
        // Edit mode keeps the flags as given, so speakers that are already checked seed the
        // selection and show as ticked. The name field is filled from the master speaker's zone,
        // so the controller is expected to have a zone for that speaker.
        mEditText.setText(mZoneController.getZone(mMasterSpeaker).getZoneName());

        mNewSpeakerList = new ArrayList<JBASpeaker>();
        for(JBASpeaker s : objects){
            if(s.isChecked()){
                mNewSpeakerList.add(s);
            }
        }
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getCount()
     */
    @Override
    public int getCount() {
        // The row count and the row data both come from the held speaker list, not from the base
        // adapter's items.
        return mSpeakerList.size();
    }

    /* (non-Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        SelectSpeakerHolder holder;
        if(view == null){
            view = LayoutInflater.from(mContext).inflate(R.layout.select_zone_speaker_item, null);
            holder = new SelectSpeakerHolder();
            holder.checkbox = (CheckBox) view.findViewById(R.id.checkbox);
            holder.txtSpeakerName = (TextView) view.findViewById(R.id.speaker_name);
            view.setTag(holder);
        }else{
            holder = (SelectSpeakerHolder) view.getTag();
        }
        final JBASpeaker speaker = mSpeakerList.get(position);

        holder.checkbox.setTag(Integer.valueOf(position));
        // A recycled view still carries the previous row's listener, so this row's listener is
        // attached before the setChecked call below. In the other order, restoring the box would
        // update the wrong speaker.
        holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Restoring a checked row onto an unticked recycled box fires this listener as
                    // well, and the contains check stops that from adding the speaker twice.
                    if(!mNewSpeakerList.contains(speaker)) {
                        mNewSpeakerList.add(speaker);
                        speaker.setChecked(true);
                    }
                } else {//remove the item
                    mNewSpeakerList.remove(speaker);
                    speaker.setChecked(false);
                }
            }
        });

        holder.txtSpeakerName.setText(speaker.getName());
        holder.checkbox.setChecked(speaker.isChecked());

        return view;
    }

    public ArrayList<JBASpeaker> getSelectSpeakerList(){
        // Returns the live list, so later ticks still change what the caller holds.
        return mNewSpeakerList;
    }

    public String getZoneName(){
        return mEditText.getText().toString();
    }

    public JBAZone getZone(){
        if(mMasterSpeaker != null){
            return mZoneController.getZone(mMasterSpeaker);
        }else{
            return null;
        }
    }

    private static class SelectSpeakerHolder{
        CheckBox checkbox;
        TextView txtSpeakerName;
    }
}

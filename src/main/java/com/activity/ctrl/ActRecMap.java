/*
 * Shows a saved ride without changing it. It builds a map in a black frame with a back button,
 * reads the ride file named by the intent and adds each point as a numbered car point. The map's
 * lifecycle follows the activity's: it is resumed and paused with it, then detached and destroyed
 * before the base class.
 */
package com.activity.ctrl;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.activity.ActBasic;
import com.lxPro.lxMjxCarPro.Record;
import com.lxView.lxImg;
import com.mjx.blecar.R;

import unnamed.AircraftMapView;
import unnamed.MapCallbacks;
import unnamed.ViewFactory;

/**
 * One ride's track on the map: the start, the car at the end and the line through every point,
 * centred on the last, also when the phone's first fix arrives. ActMyCenter passes the record's path
 * under "eRecrdPathKey".
 */
public class ActRecMap extends ActBasic implements View.OnClickListener, MapCallbacks.MapListener {
    /**
     * This screen's own map instance, separate from the control screen's.
     */
    private final AircraftMapView map = new AircraftMapView();
    private ViewGroup mapRoot = null;
    private lxImg backButton = null;

    @Override
    public void onLayoutCreated() {
        ViewGroup root = getContainerView(0);
        mapRoot = ViewFactory.createFrame(this, root, Color.BLACK);
        backButton = ViewFactory.createImgBtn(this, root, false, R.mipmap.returnbtn_nor, R.mipmap.returnbtn_sel, this);
        map.create(this, null);
        map.mapListener = this;
        map.attach(mapRoot, Math.min(getScreenWidth(), getScreenHeight()));

        // false reads the file. A missing or unreadable file may leave the list empty, and the
        // loop then draws nothing.
        Record record = new Record(getIntent().getStringExtra("eRecrdPathKey"), false);
        int index = 0;
        for (Record.Point p : record.getPoints()) {
            // Points are numbered from 0 in file order, the same numbering the control screen used
            // while recording.
            map.addCarPoint(p.latitude, p.longitude, index++);
        }
        map.moveToLastCarPoint();
    }

    @Override
    public void onSizeChanged(float width, float height) {
        // The back button is a tenth of the shorter side high and 1.2 times that wide, pinned top
        // left; the map fills the whole area.
        float side = Math.min(width, height) * 0.1f;
        ViewFactory.setFrame(0, 0, width, height, mapRoot);
        ViewFactory.setFrame(0, 0, side * 1.2f, side, backButton);
    }

    @Override
    public void onClick(View v) {
        // Only the back button registers this listener, so finishing is the only action.
        if (v == backButton) finish();
    }

    @Override
    public void onFirstLocation() {
        map.moveToLastCarPoint();
    }

    @Override
    public void onResume() {
        super.onResume();
        map.resume();
    }

    @Override
    public void onPause() {
        map.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Detach comes before destroy, as on the control screen.
        map.detach(mapRoot);
        map.destroy();
        super.onDestroy();
    }
}

/*
 * Only the nested callback interface is declared here, taking the switch and an int state.
 */
package com.lxView;

/**
 * A two-state switch; the dashboard listens to it through SwitchListener.
 */
public class lxTSwitchView {

    public interface SwitchListener {
        void onSwitch(lxTSwitchView tswitch, int onOff);
    }
}

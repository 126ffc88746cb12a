/*
 * Holds observable screen state as public LiveData fields, each with a setter that calls setValue,
 * so updates must be made on the main thread. Observers registered on any field are notified of
 * each new value. resetValues restores four fields to their starting values and leaves profile,
 * rangeToTarget, wezSolution and isRangeEditable as they are.
 */
package com.telradex.common.model;

import androidx.lifecycle.MutableLiveData;

public class WEZViewModel {

    public MutableLiveData<Profile> profile = new MutableLiveData<>();

    /**
     * Starts at 500 so observers get a range before any is set.
     */
    public MutableLiveData<Double> rangeToTarget = new MutableLiveData<>(500D);

    // Computed solution state
    public MutableLiveData<Solution> wezSolution = new MutableLiveData<>(new Solution());

    public MutableLiveData<Boolean> isLocalOnly = new MutableLiveData<>(true);

    public MutableLiveData<Boolean> isRangeEditable = new MutableLiveData<>(true);

    public MutableLiveData<Boolean> enableDeviceRange  = new MutableLiveData<>(Boolean.FALSE);

    /**
     * Null means no range card is chosen. The setter takes an int and cannot store null, so only
     * resetValues returns it to null.
     */
    public MutableLiveData<Integer> rangeCardIndex = new MutableLiveData<>(null);

    public MutableLiveData<Environment> customEnvironment = new MutableLiveData<>(null);

    public void setProfile(Profile profile) {
        this.profile.setValue(profile);
    }

    public void setRangeToTarget(double rangeToTarget) {
        this.rangeToTarget.setValue(rangeToTarget);
    }

    public void setIsLocalOnly(boolean val) {
        isLocalOnly.setValue(val);
    }
    public void setIsRangeEditable(boolean val) {
        isRangeEditable.setValue(val);
    }
    public void setEnableDeviceRange(boolean val) {
        enableDeviceRange.setValue(val);
    }
    public void setCustomEnvironment(Environment enviro) {
        customEnvironment.setValue(enviro);
    }
    public void setRangeCardIndex(int val) {
        rangeCardIndex.setValue(val);
    }
    public void setWEZSolution(Solution solution) {
        wezSolution.setValue(solution);
    }

    public void resetValues() {
        isLocalOnly.setValue(true);
        rangeCardIndex.setValue(null);
        enableDeviceRange.setValue(false);
        customEnvironment.setValue(null);
    }
}

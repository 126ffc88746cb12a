/*
 * Describes one supported device by id, identifier, display name and model, plus eight
 * integer-keyed maps of option labels. The getNext helpers step through the keys of one map in
 * ascending order and wrap around to the smallest key. Because getNext reads only keys, the map
 * values serve as labels only. The maps gunOptionReplacements and rangeUnits have no stepping
 * helper.
 */
package com.telradex.common.model;

import java.util.HashMap;
import java.util.Map;

public class ABSupportedDevice {

    public Integer id;
    public String identifier;
    public String fullName;
    
    public String model;

    public Map<Integer, String> rangeModes;
    public Map<Integer, String> deviceModes;
    public Map<Integer, String> lrfModes;
    public Map<Integer, String> gunOptionReplacements;

    public Map<Integer, String> rangeUnits;
    public Map<Integer, String> scopeUnits;

    public Map<Integer, String> reticleModes;
    public Map<Integer, String> brightnessSettings;
    
    /**
     * Starts every map empty, so callers fill each one with put before any getNext call can find a
     * key.
     */
    public ABSupportedDevice(Integer id, String identifier, String fullName, String model) {
        this.id = id;
        this.identifier = identifier;
        this.fullName = fullName;
        this.model = model;

        this.rangeModes = new HashMap<>();
        this.deviceModes = new HashMap<>();
        this.lrfModes = new HashMap<>();
        this.gunOptionReplacements = new HashMap<>();

        this.rangeUnits = new HashMap<>();
        this.scopeUnits = new HashMap<>();

        this.reticleModes = new HashMap<>();
        this.brightnessSettings = new HashMap<>();
    }

    /**
     * Keeps the given map references as they are, and model is never assigned here, so it stays
     * null.
     */
    public ABSupportedDevice(Integer id,
                             String identifier,
                             String fullName,
                             Map<Integer, String> rangeModes,
                             Map<Integer, String> deviceModes,
                             Map<Integer, String> lrfModes,
                             Map<Integer, String> gunOptionReplacements,
                             Map<Integer, String> rangeUnits,
                             Map<Integer, String> scopeUnits,
                             Map<Integer, String> reticleModes,
                             Map<Integer, String> brightnessSettings) {
        super();
        this.id = id;
        this.identifier = identifier;
        this.fullName = fullName;
        this.rangeModes = rangeModes;
        this.deviceModes = deviceModes;
        this.lrfModes = lrfModes;
        this.gunOptionReplacements = gunOptionReplacements;
        this.rangeUnits = rangeUnits;
        this.scopeUnits = scopeUnits;
        this.reticleModes = reticleModes;
        this.brightnessSettings = brightnessSettings;
    }

    /**
     * Each helper returns the key that follows currentKey in its own map, wrapping to that map's
     * smallest key.
     */
    public Integer getNextRangeMode(Integer currentKey)     { return this.getNext(this.rangeModes, currentKey); }
    public Integer getNextDeviceMode(Integer currentKey)    { return this.getNext(this.deviceModes, currentKey); }
    public Integer getNextLRFMode(Integer currentKey)       { return this.getNext(this.lrfModes, currentKey); }
    public Integer getNextScopeUnit(Integer currentKey)     { return this.getNext(this.scopeUnits, currentKey); }
    public Integer getNextReticleMode(Integer currentKey)   { return this.getNext(this.reticleModes, currentKey); }
    public Integer getNextBrightness(Integer currentKey)    { return this.getNext(this.brightnessSettings, currentKey); }

    // MARK: - Private
    
    private Integer getNext(Map<Integer, String> aMap, Integer anObject) {
        // Because supposedLowest starts at Integer.MAX_VALUE, the first key always replaces it,
        // but an empty map returns Integer.MAX_VALUE itself.
        Integer supposedLowest = Integer.MAX_VALUE;
        Integer next = null;
        
        for (Map.Entry<Integer, String> entry: aMap.entrySet()) {
            Integer key = entry.getKey();
            if (key < supposedLowest) {
                supposedLowest = key;
            }
            // The smallest key above anObject wins, so supposedLowest only matters when no key
            // exceeds anObject.
            if (key > anObject && (next == null || key < next)) {
                next = key;
            }
        }
        
        // With keys {1, 3, 5}, a current key of 3 gives 5, while 5 or 9 finds no larger key and
        // wraps to 1.
        return next != null ? next : supposedLowest;
    }
}

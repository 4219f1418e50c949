/*
 * Carries one ad network's configuration: identifiers and keys set through package setters, plus
 * the values that mediation ranks on. getYield derives the effective yield from baseYield and a
 * revenue-share percentage, which can be read from yieldMap under yieldKey. Priority drives
 * MediatorUtils sorting, order drives Mediator.partnerComparator, and the type string decides
 * which loader Mediator.fetchAd calls. toString always prints name, id, type, base yield and
 * floor, and adds other fields only when they differ from null or their default.
 */
package com.elviza.android.ads;

import java.util.Map;

public class Partner {

	private static final String logTag = "Partner";

    private AdSize impliedSize;
    private String adPlacement;
    private String adSpaceName;
    private String appId;
    private String accountId;
    private String zoneId;
    private String adUnitId;
    private String url;
    private String adURL;
    private String sdkKey;
    private String apiKey;
    private String appKey;
    /**
     * This String field is separate from the boolean adUrlSecure below; setAdURLSecure takes a
     * String and setAdUrlSecure takes a boolean.
     */
    private String adURLSecure;
    /**
     * Defaults to true until setAdUrlSecure is called, and isAdURLSecure returns this boolean, not
     * the String above.
     */
    private boolean adUrlSecure = true;
    private String partnerId;
    private String type;
    private String partnerMediatorClassName;
    private String partnerName;
    private Float revShare;
    /**
     * Values are read as revenue-share percentages, looked up under yieldKey.
     */
    private Map<String, Float> yieldMap;
    private String yieldKey;
    private int adNetworkId;
    private float baseYield;
    /**
     * In MediatorUtils.sortMediators, a lower number sorts earlier.
     */
    private int priority;
    /**
     * Null until setPriorityOverride is called, so a caller that unboxes getPriorityOverride
     * directly throws on a partner that never had one.
     */
    private Integer priorityOverride;
    /**
     * -1 marks the value as unset, and toString leaves it out in that case.
     */
    private float efficiency = -1f;
    private float floor;
    /**
     * 0 means no order, and partnerComparator places such partners after every partner with an
     * order.
     */
    private int order;

    void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    void setUrl(String url) {
        this.url = url;
    }

    void setAdUrlSecure(boolean adUrlSecure) {
    	this.adUrlSecure = adUrlSecure;
    }

    void setAdNetworkId(int adNetworkId) {
        this.adNetworkId = adNetworkId;
    }

    void setBaseYield(float baseYield) {
        this.baseYield = baseYield;
    }

    void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    void setYieldMap(Map<String,Float> yieldMap) {
        this.yieldMap = yieldMap;
    }

    void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    void setType(String type) {
        // "inview" is rewritten to "banner", so fetchAd routes it as a banner; a null type throws.
        this.type = type.replace("inview", "banner");
    }

    void setPriority(int priority) {
        this.priority = priority;
    }

    int getPriority() {
        return priority;
    }

    void setPartnerMediatorClassName(String partnerMediatorClassName) {
        this.partnerMediatorClassName = partnerMediatorClassName;
    }

    public boolean isAdURLSecure() {
        return adUrlSecure;
    }

    void setAdURLSecure(String adURLSecure) {
        this.adURLSecure = adURLSecure;
    }

    public void setEfficiency(float efficiency) {
        this.efficiency = efficiency;
    }

    /**
     * Overwrites whatever setBaseYield stored, and sets the map key in the same call; a null key
     * turns off the yield-map lookup in getYield.
     */
    public void setYield(float y, String ek) {
        this.baseYield = y;
        yieldKey = ek;
    }

    public void setRevShare(Float revShare) {
        this.revShare = revShare;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setSdkKey(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * Starts from baseYield and subtracts revShare percent of it. For example, base 2.0 with
     * yieldMap {"k": 30} and yieldKey "k" sets revShare to 30 and returns 2.0 - 0.6 = 1.4. A null
     * or zero share returns the base unchanged, and a share of 100 gives 0.
     */
    float getYield()
    {
        float yield = baseYield;

        //first get yield from the yield map
        if(yieldKey!=null&&yieldMap!=null&&yieldMap.containsKey(yieldKey))
        {
            // Writes the map value into the revShare field, so getRevShare reports it afterwards
            // and it stays even if the key later changes. A null map value leaves the share null,
            // so the base yield is returned.
            revShare = yieldMap.get(yieldKey);
        }

        //then apply the revenue share, if any
        if (revShare == null || revShare==0) {
            return yield;
        }
        return yield -(yield * (revShare/100f));
    }

    public String getAccountId() {
        return accountId;
    }

    public int getAdNetworkId() {
        return adNetworkId;
    }

    public String getAdPlacement() {
        return adPlacement;
    }

    public String getAdSpaceName() {
        return adSpaceName;
    }

    public String getAdURLSecure() {
        return adURLSecure;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public float getEfficiency() {
        return efficiency;
    }

    public float getFloor() {
        return floor;
    }

    public AdSize getImpliedSize() {
        return impliedSize;
    }

    public int getOrder() {
        return order;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public Float getRevShare() {
        return revShare;
    }

    public String getSdkKey() {
        return sdkKey;
    }

    public String getType() {
        return type;
    }

    public String getZoneId() {
        return zoneId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(Partner.class.getSimpleName() + ": " + partnerName);
        builder.append(" id: " + partnerId);
        builder.append(" type: " + type);
        if (adUnitId != null) {
            builder.append(" adUnitId: " + adUnitId);
        }
        if (accountId != null) {
            builder.append(" accountId: " + accountId);
        }
        if (zoneId != null) {
            builder.append(" zoneId: " + zoneId);
        }
        if(adSpaceName!=null) {
            builder.append(" adSpaceName: " + adSpaceName);
        }
        if(adPlacement!=null) {
            builder.append(" adPlacement: " + adPlacement);
        }
        if(sdkKey!=null) {
            builder.append(" sdkKey: " + sdkKey);
        }
        if(apiKey!=null) {
            builder.append(" apiKey: " + apiKey);
        }
        if(appKey!=null) {
            builder.append(" appKey: " + appKey);
        }
        if(appId!=null) {
            builder.append(" appId: " + appId);
        }
        if(partnerMediatorClassName!=null) {
            builder.append(" partnerMediatorClassName: " + partnerMediatorClassName);
        }
        if(url!=null) {
            builder.append(" url: " + url);
        }
        // Prints baseYield, not getYield, so the value shown here is before any revenue share.
        builder.append(" yield: " + baseYield);
        builder.append(" floor: " + floor);
        if(adURLSecure!=null) {
        	builder.append(" adURLSecure: " + adURLSecure);
        }
        // Leaves out fields still at their defaults: 0 for network id and priority, and -1 for
        // efficiency.
        if(adNetworkId!=0) {
            builder.append(" adNetworkId: " + adNetworkId);
        }
        if(priority!=0) {
            builder.append(" priority: " + priority);
        }
        if(efficiency!=-1f) {
            builder.append(" efficiency: " + efficiency);
        }
        if(adURL!=null) {
            builder.append(" adURL: " + adURL);
        }
        return builder.toString();
    }

    void setImpliedSize(AdSize impliedSize) {
        this.impliedSize = impliedSize;
    }

    void setAdPlacement(String adPlacement) {
        this.adPlacement = adPlacement;
    }

    void setAdSpaceName(String adSpaceName) {
        this.adSpaceName = adSpaceName;
    }

    void setAdURL(String adURL) {
        this.adURL = adURL;
    }

    /**
     * May return null; see priorityOverride.
     */
    Integer getPriorityOverride() {
        return priorityOverride;
    }

    void setPriorityOverride(int priorityOverride) {
        this.priorityOverride = priorityOverride;
    }

    String getAdURL() {
        return adURL;
    }

    String getPartnerMediatorClassName() {
        return partnerMediatorClassName;
    }

    Map<String,Float> getYieldMap(){
        return yieldMap;
    }

    String getUrl() {
        return url;
    }

	void setOrder(int order) {
		this.order = order;
	}

	void setFloor(float floor) {
		this.floor = floor;
	}
}

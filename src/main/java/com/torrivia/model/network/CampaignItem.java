package com.torrivia.model.network;

/**
 * Campaign Items Object
 */
public class CampaignItem {

    public int numberCampaign;
}

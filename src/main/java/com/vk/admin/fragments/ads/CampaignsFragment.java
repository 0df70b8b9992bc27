package com.vk.admin.fragments.ads;

import com.vk.admin.ads.cabinet.ClientCabinetFragment;

/**
 * Campaign list of the current ads account itself: the cabinet screen opened with no client_id.
 */
public class CampaignsFragment extends ClientCabinetFragment {
}

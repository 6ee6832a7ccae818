package com.zenrano.comdataradio;

import org.androidannotations.annotations.EActivity;

// PHASE-1 SKELETON: to be written whole for its job
@EActivity(R.layout.activity_contenu)
public class ZenranoInformationsActivity extends BaseOtherActivity {

    @Override
    protected void init() {
    }

    @Override
    protected void shareOnFacebook() {
    }
}

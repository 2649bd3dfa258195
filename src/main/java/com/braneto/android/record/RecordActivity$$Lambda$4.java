package com.braneto.android.record;

import android.view.View;
import android.widget.AdapterView;

import com.braneto.android.scarlet.Osc;

    /**
     * Item-click listener that passes the options fixed at construction, then every click
     * argument, to _lambda$setupSettingsList$190.
     */
    final class RecordActivity$$Lambda$4
            implements AdapterView.OnItemClickListener {

        private final RecordActivity arg$1;

        private final Osc.Options arg$2;

        private RecordActivity$$Lambda$4(RecordActivity recordActivity, Osc.Options options) {
            this.arg$1 = recordActivity;
            this.arg$2 = options;
        }

        private static AdapterView.OnItemClickListener get$Lambda(RecordActivity recordActivity, Osc.Options options) {
            return new RecordActivity$$Lambda$4(recordActivity, options);
        }

        public static AdapterView.OnItemClickListener lambdaFactory$(RecordActivity recordActivity, Osc.Options options) {
            return new RecordActivity$$Lambda$4(recordActivity, options);
        }

        @Override
        public void onItemClick(AdapterView adapterView, View view, int position, long id) {
            this.arg$1._lambda$setupSettingsList$190(this.arg$2, adapterView, view, position, id);
        }
    }

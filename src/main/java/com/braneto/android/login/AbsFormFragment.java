/*
 * Shared base for the email and password forms: it checks both fields live while the user types
 * and in full on demand, and lets the user switch between the two server regions the cloud API
 * returns. setupViews must run after the views are injected. It adds text watchers that clear
 * error styling and show a green check once a field passes, and it starts the region fetch whose
 * result is kept in regionsResponse. updateRegionsText and selectRegion both read that response; a
 * popup choice writes the region's API and web URLs through RegionManager and then refreshes the
 * label. validateFields marks each failing field red with a message and returns whether both
 * passed.
 */
package com.braneto.android.login;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import bolts.Task;

import butterknife.InjectView;
import butterknife.OnClick;

import com.braneto.android.R;
import com.braneto.android.base.BublTaskFragment;
import com.braneto.android.bublcloud.BublCloudAPI;
import com.braneto.android.bublcloud.RegionManager;
import com.braneto.android.bublcloud.model.RegionsResponse;
import com.crashlytics.android.Crashlytics;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public abstract class AbsFormFragment extends BublTaskFragment
{
    @InjectView(R.id.email) EditText emailView;
    @InjectView(R.id.password) EditText passwordView;
    @InjectView(R.id.email_error) TextView emailErrorView;
    @InjectView(R.id.password_error) TextView passwordErrorView;
    @InjectView(R.id.email_status_icon) ImageView emailStatusIcon;
    @InjectView(R.id.password_status_icon) ImageView passwordStatusIcon;
    @InjectView(R.id.region_button) View regionButton;
    @InjectView(R.id.region_label) TextView regionTextView;
    @InjectView(R.id.dropdown_icon) ImageView dropdownIcon;

    /**
     * Null until getRegions succeeds; until then updateRegionsText leaves the label unchanged.
     */
    private RegionsResponse regionsResponse;

    void setupViews()
    {
        passwordView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any edit clears the red border and message that validateFields may have set, so
                // an error stays visible only until the user changes the field.
                passwordView.setBackground(getResources().getDrawable(R.drawable.textfield_border));
                passwordErrorView.setVisibility(View.GONE);

                // While typing, a failing password gets no icon rather than a red X; only
                // validateFields sets the X. Example: 'abc' clears the icon, while 'abcdefgh' (8
                // characters) shows the check.
                if (isPasswordValid())
                    passwordStatusIcon.setImageResource(R.drawable.green_check_icon);
                else
                    passwordStatusIcon.setImageDrawable(null);
            }
        });

        emailView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                emailView.setBackground(getResources().getDrawable(R.drawable.textfield_border));
                emailErrorView.setVisibility(View.GONE);

                if (isEmailValid())
                    emailStatusIcon.setImageResource(R.drawable.green_check_icon);
                else
                    emailStatusIcon.setImageDrawable(null);
            }
        });

        // The region button is shown only once the region list has arrived, so the popup has names
        // and URLs to use. The callback runs on the UI thread because it changes views, and does
        // nothing once the user has left the form.
        new BublCloudAPI(getActivity()).getRegions().onSuccess((task)->{
            if (getActivity() == null) return null;
            regionsResponse = task.getResult();
            updateRegionsText();
            regionButton.setVisibility(View.VISIBLE);
            return null;
        }, Task.UI_THREAD_EXECUTOR);
    }

    public void updateRegionsText()
    {
        if (regionsResponse != null) {
            String regionName;
            // Keeps the first two letters of the locale's language code, so any 'zh' locale gets
            // the Chinese names and every other language gets the English ones; substring throws
            // if the code is shorter than two characters.
            String language = getResources().getConfiguration().locale.getLanguage().substring(0, 2);
            // The label names the region whose API URL equals the current cloud URL, compared as
            // strings; any URL other than the global one, including one matching neither region,
            // is labelled as the china region.
            if (RegionManager.INSTANCE.getBublCloudUrl().toString().equals(regionsResponse.regions.global.api)) {
                if (language.equals("zh"))
                    regionName = regionsResponse.regions.global.name.zh;
                else
                    regionName = regionsResponse.regions.global.name.en;
            } else {
                if (language.equals("zh"))
                    regionName = regionsResponse.regions.china.name.zh;
                else
                    regionName = regionsResponse.regions.china.name.en;
            }
            // R.string.region is used as a format string, with the region name as its only
            // argument.
            regionTextView.setText(String.format(getString(R.string.region), regionName));
        }
    }

    /**
     * Builds a popup that lists both regions in the user's language and marks the current one. The
     * dropdown arrow shows its selected state until the popup is dismissed or an item is picked.
     */
    @OnClick(R.id.region_button) void selectRegion()
    {
        dropdownIcon.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_selected_icon));

        PopupMenu popup = new PopupMenu(getActivity(), regionButton);
        popup.inflate(R.menu.regions);

        String language = getResources().getConfiguration().locale.getLanguage().substring(0, 2);
        MenuItem global = popup.getMenu().findItem(R.id.global);
        MenuItem china = popup.getMenu().findItem(R.id.china);
        if (language.equals("zh")) {
            global.setTitle(regionsResponse.regions.global.name.zh);
            china.setTitle(regionsResponse.regions.china.name.zh);
        } else {
            global.setTitle(regionsResponse.regions.global.name.en);
            china.setTitle(regionsResponse.regions.china.name.en);
        }

        // The check moves from global to china only when the current URL equals the china API;
        // otherwise the icons stay as the menu resource defines them.
        if (RegionManager.INSTANCE.getBublCloudUrl().toString().equals(regionsResponse.regions.china.api)) {
            global.setIcon(null);
            china.setIcon(R.drawable.green_check_icon);
        }

        // PopupMenu hides item icons by default; force them on through its internal popup helper
        Field[] fields = popup.getClass().getDeclaredFields();
        // Matching the field by name in a loop means a missing field just skips the icon forcing;
        // any failure inside the try is logged, and the popup still shows, only without icons.
        for (Field field : fields)
            if ("mPopup".equals(field.getName()))
            {
                field.setAccessible(true);
                try {
                    Object menuPopupHelper = field.get(popup);
                    // Class.forName on the object's own class name gives its runtime class, so
                    // getMethod finds the public setForceShowIcon declared there.
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
                break;
            }

        // Dismissing without a choice puts the normal arrow icon back.
        popup.setOnDismissListener((popupMenu)->dropdownIcon.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_icon)));

        // Picking an item saves that region's API and web URLs and then relabels the button. The
        // arrow is reset here as well as in the dismiss listener, and returning true marks the
        // click as handled.
        popup.setOnMenuItemClickListener((item)->
        {
            dropdownIcon.setImageDrawable(getResources().getDrawable(R.drawable.dropdown_icon));
            switch (item.getItemId())
            {
                case R.id.global:
                    RegionManager.setBublCloudUrl(getActivity(), regionsResponse.regions.global.api);
                    RegionManager.setBublWebUrl(getActivity(), regionsResponse.regions.global.webclient);
                    break;
                case R.id.china:
                    RegionManager.setBublCloudUrl(getActivity(), regionsResponse.regions.china.api);
                    RegionManager.setBublWebUrl(getActivity(), regionsResponse.regions.china.webclient);
                    break;
            }
            updateRegionsText();
            return true;
        });
        popup.show();
    }

    boolean isEmailValid()
    {
        return !TextUtils.isEmpty(emailView.getText()) && Patterns.EMAIL_ADDRESS.matcher(emailView.getText()).matches();
    }

    boolean isPasswordValid()
    {
        // Only length is checked: any text of 8 or more characters passes, and 7 characters fail.
        return !TextUtils.isEmpty(passwordView.getText()) && passwordView.getText().length() >= 8;
    }

    /**
     * Hides both messages first, then checks each field without stopping at the first failure, so
     * both errors can show at once. A passing field gets its normal border back but keeps the
     * status icon the text watcher set.
     */
    boolean validateFields()
    {
        emailErrorView.setVisibility(View.GONE);
        passwordErrorView.setVisibility(View.GONE);

        boolean ret = true;

        if (!isEmailValid())
        {
            ret = false;
            emailView.setBackground(getResources().getDrawable(R.drawable.textfield_red_border));
            emailStatusIcon.setImageResource(R.drawable.red_x_icon);
            emailErrorView.setText(R.string.please_enter_a_valid_email);
            emailErrorView.setVisibility(View.VISIBLE);
        } else
            emailView.setBackground(getResources().getDrawable(R.drawable.textfield_border));

        if (!isPasswordValid())
        {
            ret = false;
            passwordView.setBackground(getResources().getDrawable(R.drawable.textfield_red_border));
            passwordStatusIcon.setImageResource(R.drawable.red_x_icon);
            passwordErrorView.setText(R.string.password_must_be_at_least_8_characters);
            passwordErrorView.setVisibility(View.VISIBLE);
        } else
            passwordView.setBackground(getResources().getDrawable(R.drawable.textfield_border));

        return ret;
    }

    /**
     * The concrete form supplies the action button's behaviour; the injector binds the click to
     * it.
     */
    @OnClick(R.id.action_button) abstract void action();
}

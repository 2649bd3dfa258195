/*
 * Shows the feed for one album, chosen by the UUID passed in the launching intent. It builds an
 * AlbumsProvider for that album, hands it to the FeedFragment in the layout, and then puts a
 * custom bar in place of the action bar. The done button restarts MainActivity in a fresh task,
 * and the buy button opens a web page when online. The filter button opens a popup whose choice
 * updates both the fragment's filter and the bar's label, with the dropdown icon swapped while the
 * popup is open.
 */
package com.braneto.android.explore

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import com.braneto.android.R
import com.braneto.android.base.BublBaseActivity
import com.braneto.android.main.MainActivity
import com.braneto.android.storage.AlbumsProvider
import com.braneto.android.util.NetworkFeatureBlocker
import com.crashlytics.android.Crashlytics
import com.britevex.kandroid.find
import java.util.UUID

class AlbumActivity : BublBaseActivity() {

    init {
        isVerticalTransition = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView (R.layout.activity_feed)

        // The intent must carry a "uuid" extra holding a valid UUID string: no extras throws here,
        // and a bad string makes UUID.fromString below throw.
        val uuid = getIntent().getExtras()!!.getString("uuid")
        // The cast only works if activity_feed holds a FeedFragment with id feed_fragment;
        // otherwise it throws ClassCastException.
        val feedFragment = getFragmentManager().findFragmentById(R.id.feed_fragment) as FeedFragment

        val provider = AlbumsProvider(this, UUID.fromString(uuid))
        // The provider is also kept in a local value, because the "all" filter reads the album
        // title from it.
        feedFragment.provider = provider

        val inflater = LayoutInflater.from(this)
        // Inflated with no parent; the view is attached later through setCustomView.
        val exploreActionBar = inflater.inflate(R.layout.actionbar, null)

        // The shared actionbar layout is adapted here: settings is hidden and done is shown.
        exploreActionBar.find<View>(R.id.settings_button).setVisibility(View.GONE)
        val doneButton = exploreActionBar.find<View>(R.id.done_button)
        doneButton.setVisibility(View.VISIBLE)
        doneButton.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@AlbumActivity, MainActivity::class.java)
                // NEW_TASK together with CLEAR_TASK clears the current task, so MainActivity
                // becomes its only activity and back does not return to this album.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS or Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
            }
        })

        exploreActionBar.findViewById<View>(R.id.buy_button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                NetworkFeatureBlocker.openWebIfInternetIsAvailable(this@AlbumActivity, getString(R.string.buy_a_braneto), "/braneto-buy-now")
            }
        })

        exploreActionBar.findViewById<View>(R.id.filter_button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // The selected icon shows only while the popup is open; both the dismiss and the
                // item-click listeners restore the normal icon.
                exploreActionBar.find<ImageView>(R.id.dropdown_icon)
                        .setImageDrawable(getResources().getDrawable(R.drawable.dropdown_selected_icon))
                val menu = PopupMenu(this@AlbumActivity, exploreActionBar.findViewById(R.id.filter_button))
                menu.inflate(R.menu.filter)

                // Reach the hidden popup helper to make the menu show its item icons
                val fields = menu.javaClass.getDeclaredFields()
                // If no "mPopup" field exists, the loop ends without a change. Any reflection
                // failure is logged and printed, and the menu still shows, just without icons.
                for (field in fields) {
                    if ("mPopup" == field.getName()) {
                        field.setAccessible(true)
                        try {
                            val menuPopupHelper = field.get(menu)
                            val classPopupHelper = Class.forName(menuPopupHelper!!.javaClass.getName())
                            val setForceIcons = classPopupHelper.getMethod("setForceShowIcon", java.lang.Boolean.TYPE)
                            setForceIcons.invoke(menuPopupHelper, true)
                        } catch(e: Exception) {
                            Crashlytics.logException(e)
                            e.printStackTrace()
                        }
                        break
                    }
                }

                menu.setOnDismissListener(object: PopupMenu.OnDismissListener {
                    override fun onDismiss(popupMenu: PopupMenu) {
                        exploreActionBar.find<ImageView>(R.id.dropdown_icon)
                                .setImageDrawable(getResources().getDrawable(R.drawable.dropdown_icon))
                    }
                })

                menu.setOnMenuItemClickListener(object: PopupMenu.OnMenuItemClickListener{
                    override fun onMenuItemClick(item: MenuItem): Boolean {
                        // A choice sets the normal icon right away, without waiting for the
                        // dismiss callback.
                        exploreActionBar.find<ImageView>(R.id.dropdown_icon)
                                .setImageDrawable(getResources().getDrawable(R.drawable.dropdown_icon))
                        when (item.getItemId()) {
                            R.id.photos -> {
                                exploreActionBar.find<TextView>(R.id.filter_label).setText(R.string.photos)
                                // The fragment's filter takes "photo" or "video", and null clears
                                // it.
                                feedFragment.setFilter("photo")
                                return true
                            }
                            R.id.video -> {
                                exploreActionBar.find<TextView>(R.id.filter_label).setText(R.string.videos)
                                feedFragment.setFilter("video")
                                return true
                            }
                            R.id.all -> {
                                exploreActionBar.find<TextView>(R.id.filter_label)
                                        .setText(provider.album?.title ?: getString(R.string.featured))
                                feedFragment.setFilter(null)
                                return true
                            }
                        }

                        // Returning false for any other id leaves the item unhandled by this
                        // listener.
                        return false
                    }
                })

                menu.show()
            }
        })

        val actionBar = getActionBar()
        actionBar.setCustomView(exploreActionBar)
        // With the title off and custom display on, only the inflated bar is shown.
        actionBar.setDisplayShowTitleEnabled(false)
        actionBar.setDisplayShowCustomEnabled(true)
    }
}

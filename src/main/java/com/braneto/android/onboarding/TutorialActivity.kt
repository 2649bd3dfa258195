/*
 * Shows a swipeable four-page tutorial with a page indicator and a single button that closes the
 * screen. onCreate builds the page list first, then hands it to a private pager adapter. The
 * adapter inflates one page view per position on demand and removes it when the pager discards it.
 * The indicator is attached after the adapter is set. A scroll listener relabels the button while
 * the last page is current.
 */
package com.braneto.android.onboarding

import android.content.Context
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import butterknife.bindView

import com.braneto.android.R
import com.braneto.android.base.BublBaseActivity
import com.braneto.android.languageHelper.LanguageHelper

import me.relex.circleindicator.CircleIndicator

import org.jetbrains.anko.onClick

class TutorialActivity: BublBaseActivity() {
    private class TutorialPageInfo(val imageResource: Int, val titleResource: Int, val bodyResource: Int)

    private val tutorialList = ArrayList<TutorialPageInfo>()

    val skipButton: Button by bindView(R.id.skipButton)
    val viewPager: ViewPager by bindView(R.id.viewPager)
    val viewPagerIndicator: CircleIndicator by bindView(R.id.viewPagerIndicator)

    override fun onCreate(savedInstanceState: Bundle?) {
        isVerticalTransition = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)

        val chinese = LanguageHelper.isLanguageCn(this)

        tutorialList.add(TutorialPageInfo(R.drawable.onboarding_icon_page1, R.string.tutorial_page1_title, R.string.tutorial_page1_body))
        /**
         * Only the second page swaps its image for a Chinese variant; titles and bodies come from
         * string resources, which Android localizes by itself.
         */
        tutorialList.add(TutorialPageInfo(if (chinese) R.drawable.onboarding_icon_page2_zh else R.drawable.onboarding_icon_page2, R.string.tutorial_page2_title, R.string.tutorial_page2_body))
        tutorialList.add(TutorialPageInfo(R.drawable.onboarding_icon_page3, R.string.tutorial_page3_title, R.string.tutorial_page3_body))
        tutorialList.add(TutorialPageInfo(R.drawable.onboarding_icon_page4, R.string.tutorial_page4_title, R.string.tutorial_page4_body))

        skipButton.onClick { skipButtonPressed() }

        val defaultPagerAdapter = TutorialPageAdapter(this, tutorialList)
        viewPager.adapter = defaultPagerAdapter

        viewPagerIndicator.setViewPager(viewPager)

        /**
         * setOnPageChangeListener replaces any earlier listener; only the scroll callback does
         * work here.
         */
        viewPager.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // The label is refreshed on each scroll callback using currentItem, not the
                // scrolled position: with four pages it reads get started once currentItem is 3,
                // and skip otherwise.
                if (viewPager.currentItem == tutorialList.size - 1) { // Last page
                    skipButton.setText(R.string.tutorial_get_started)
                } else {
                    skipButton.setText(R.string.tutorial_skip)
                }
            }

            override fun onPageSelected(position: Int) {

            }

        })
}

    /**
     * Both the skip and get started labels lead here; finishing just returns to whatever launched
     * the tutorial.
     */
    fun skipButtonPressed() {
        finish()
    }

    /**
     * Adapter over a fixed list: the page count is the list size, and each inflated page view is
     * itself the key object the pager tracks.
     */
    private class TutorialPageAdapter(private var context: Context, private val tutorialList: List<TutorialPageInfo>): PagerAdapter() {
        private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getCount(): Int {
            return tutorialList.size
        }

        /**
         * An identity check suffices because instantiateItem returns the inflated view itself as
         * the key.
         */
        override fun isViewFromObject(view: View?, obj: Any?): Boolean {
            return view === obj as View
        }

        /**
         * The cast requires the container to be a ViewPager; removing the view drops a page the
         * pager no longer keeps.
         */
        override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
            container as ViewPager
            container.removeView(obj as View)
        }

        override fun instantiateItem(container: ViewGroup?, position: Int): Any {
            // Inflated without attaching so layout params come from the container; the view is
            // added by hand below.
            val itemView = layoutInflater.inflate(R.layout.tutorial_page, container, false)
            val imageView = itemView.findViewById(R.id.imageView) as ImageView
            val titleTextView = itemView.findViewById(R.id.titleTextView) as TextView
            val bodyTextView = itemView.findViewById(R.id.bodyTextView) as TextView

            // The pager asks only for positions from 0 up to getCount minus 1, so this index stays
            // inside the list.
            val tutorialPageInfo = tutorialList[position]

            imageView.setImageResource(tutorialPageInfo.imageResource)
            titleTextView.setText(tutorialPageInfo.titleResource)
            bodyTextView.setText(tutorialPageInfo.bodyResource)

            container?.addView(itemView)
            return itemView
        }
    }
}

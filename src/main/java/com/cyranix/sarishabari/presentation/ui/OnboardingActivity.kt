/*
 * Runs a three-page introduction in a ViewPager2 with a dot indicator. Next moves to the following
 * page, or on the last page finishes onboarding. Skip finishes onboarding at once. Finishing
 * stores "onboarding_completed" as true in the private "app_prefs" preferences and replaces this
 * screen with LoginActivity. A page-change callback keeps the Next button's label in step with the
 * current page.
 */
package com.cyranix.sarishabari.presentation.ui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.cyranix.sarishabari.R
import com.cyranix.sarishabari.domain.model.OnboardingItem
import com.cyranix.sarishabari.presentation.ui.adapter.OnboardingAdapter

class OnboardingActivity : AppCompatActivity() {

    private lateinit var viewPager: ViewPager2
    private lateinit var btnNext: MaterialButton
    private lateinit var btnSkip: MaterialButton
    private lateinit var indicator: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        window.statusBarColor = getColor(R.color.white)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true

        viewPager = findViewById(R.id.viewPager)
        btnNext = findViewById(R.id.btnNext)
        btnSkip = findViewById(R.id.btnSkip)
        indicator = findViewById(R.id.indicator)

        setupOnboarding()
    }

    /**
     * The callback and the click listener both capture onboardingItems, so its size alone sets
     * which page counts as last.
     */
    private fun setupOnboarding() {
        // ৩টি পেজের কন্টেন্ট
        val onboardingItems = listOf(
            OnboardingItem(
                R.drawable.ic_tool_hospital,
                "সরিষাবাড়ী হাবে স্বাগতম",
                "আপনার শহরের সকল সেবা এখন এক অ্যাপে। ডাক্তার, হাসপাতাল, স্কুল, রেস্টুরেন্ট এবং আরো অনেক কিছু খুঁজে নিন সহজেই।"
            ),
            OnboardingItem(
                R.drawable.ic_location_city,
                "স্থানীয় সেবা সমূহ",
                "সরিষাবাড়ীর সকল ইউনিয়ন ও পৌরসভার তথ্য, জনপ্রতিনিধিদের যোগাযোগ, এবং জরুরি সেবা পান সহজেই। স্থানীয় খবর এবং ঘটনা জানুন।"
            ),
            OnboardingItem(
                R.drawable.ic_tool_emergency,
                "অফলাইন সুবিধা",
                "ইন্টারনেট ছাড়াও সকল তথ্য দেখুন। একবার লোড করলেই সব ডাটা আপনার ফোনে সেভ থাকবে। যেকোনো সময়, যেকোনো জায়গায় ব্যবহার করুন।"
            )
        )

        val adapter = OnboardingAdapter(onboardingItems)
        viewPager.adapter = adapter

        // ইন্ডিকেটর (বিন্দু) সেটআপ
        TabLayoutMediator(indicator, viewPager) { _, _ ->
            // এখানে ট্যাবের কোনো টেক্সট লাগবে না, শুধু ইন্ডিকেটর দেখাবে
        }.attach()

        // পেজ চেঞ্জ লিসেনার (বাটনের লেখা বদলানোর জন্য)
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // With three items, only position 2 gets the finishing label. Swiping back to 0 or
                // 1 restores the "next" label.
                if (position == onboardingItems.size - 1) {
                    btnNext.text = "শুরু করুন" // শেষ পেজে "শুরু করুন" দেখাবে
                } else {
                    btnNext.text = "পরবর্তী" // আগে "পরবর্তী" থাকবে
                }
            }
        })

        // পরবর্তী বাটন ক্লিক
        btnNext.setOnClickListener {
            // For example, on page 1, 1 < 2, so the pager moves to page 2. On page 2 the same tap
            // ends onboarding.
            if (viewPager.currentItem < onboardingItems.size - 1) {
                viewPager.currentItem += 1
            } else {
                finishOnboarding()
            }
        }

        // স্কিপ বাটন ক্লিক
        btnSkip.setOnClickListener {
            finishOnboarding()
        }
    }

    private fun finishOnboarding() {
        // ১. দেখা হয়ে গেছে এটা সেভ করে রাখা
        val sharedPref = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // apply() writes in the background, so the UI thread is not blocked.
        sharedPref.edit().putBoolean("onboarding_completed", true).apply()

        // ২. এখন Login এ পাঠানো
        startActivity(Intent(this, LoginActivity::class.java))
        // Removes onboarding from the back stack, so pressing back on the login screen does not
        // return here.
        finish()
    }
}

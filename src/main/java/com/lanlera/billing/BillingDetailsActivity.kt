/*
 * Shows a static explanation page, opened from the purchase screen's details link, by rendering
 * the billing_details_html string resource as styled text in details_text. It sets up edge-to-edge
 * bars and toolbar insets the same way as BillingActivity, and its toolbar's back arrow simply
 * finishes it.
 */
package com.lanlera.billing

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import app.core.AppUtils
import app.core.applyInsetPadding
import billing.R

class BillingDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        val color = ContextCompat.getColor(this, R.color.system_bar)
        enableEdgeToEdge(SystemBarStyle.dark(color), SystemBarStyle.dark(color))
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing_details)

        val header: View = findViewById(R.id.details_content)
        // The content takes the top, bottom and start insets and the toolbar takes the end inset,
        // because edge-to-edge leaves inset handling to the app.
        header.applyInsetPadding(applyLeft = true, applyTop = true, applyRight = false, applyBottom = true)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.applyInsetPadding(applyLeft = false, applyTop = false, applyRight = true, applyBottom = false)
        toolbar.setNavigationOnClickListener { closeOnBack(it) }

        toolbar.navigationIcon = AppUtils.getDrawable(R.drawable.ic_arrow_back).apply {
            isAutoMirrored = true
        }

        val message = getString(R.string.billing_details_html)
        // Flag 0 is the legacy HTML mode, which separates block elements with blank lines.
        findViewById<TextView>(R.id.details_text).text = HtmlCompat.fromHtml(message, 0)
    }

    private fun closeOnBack(view: View?) {
        finish()
    }
}

/*
 * Full-screen offline notice. Under the top bar, one centred column shows an SVG icon loaded
 * through Coil, a caption and a bold headline, both in white text.
 */
package com.evraria.vpn.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest

import com.evraria.vpn.R
import com.evraria.vpn.ui.components.TopBar

@Composable
fun NoInternetScreen() {
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TopBar()
        // The weighted spacers, 0.7 here and 1 at the bottom, split leftover height 0.7:1.7, so
        // the content sits above vertical centre. For example, 340 dp of free space gives 140 dp
        // above and 200 dp below.
        Spacer(Modifier.weight(0.7f))
        // The icon is a raw SVG resource, so Coil needs the SvgDecoder factory to decode it. This
        // request is built again on every recomposition.
        val iconRequest = ImageRequest.Builder(context)
            .data(R.raw.icon_internet)
            .decoderFactory(SvgDecoder.Factory())
            .build()
        AsyncImage(
            model = iconRequest,
            contentDescription = "No Internet",
            modifier = Modifier.size(100.dp)
        )
        // Fixed 32 dp gaps separate the icon, caption and headline whatever the screen height.
        Spacer(Modifier.height(32.dp))
        Text(
            text = "Нет интернета",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(32.dp))
        Text(
            text = "УПС.!",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.weight(1f))
    }

}

package com.seldador.core.rules

import com.seldador.core.model.Platform

/** Reusable platform sets, so rule declarations read like statements rather than set arithmetic. */
object Platforms {
    val MOBILE: Set<Platform> = setOf(Platform.ANDROID, Platform.IOS)
    val ANDROID_ONLY: Set<Platform> = setOf(Platform.ANDROID)
    val DESKTOP_ONLY: Set<Platform> = setOf(Platform.DESKTOP)
    val ANDROID_AND_DESKTOP: Set<Platform> = setOf(Platform.ANDROID, Platform.DESKTOP)
    /**
     * Listed member by member, so this set holds exactly these three platforms.
     */
    val EVERYWHERE: Set<Platform> = setOf(Platform.ANDROID, Platform.IOS, Platform.DESKTOP)
}

/*
 * Two home modules, whose names HomeRegistry matches when hiding them.
 */
package com.ixmevan.moj.ui

enum class HomeModule { PRESENCE, BENTO }

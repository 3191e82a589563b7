/*
 * Waits for saveImageToDeviceGallery to finish, then clears the caller's saving flag, and finally
 * shows a short toast reporting whether the image was saved.
 */
package com.ixmevan.moj.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal suspend fun saveImageAction(context: Context, imageUrl: String, isSaving: MutableState<Boolean>) {
                            val saved = saveImageToDeviceGallery(context, imageUrl)
                            isSaving.value = false
                            if (saved) {
                                Toast.makeText(context, "تصویر در گالری ذخیره شد ✓", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(context, "خطا در دانلود یا ذخیره تصویر", Toast.LENGTH_SHORT).show()
                            }
                        }

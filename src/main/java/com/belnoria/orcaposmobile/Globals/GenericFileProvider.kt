/*
 * Subclasses the AndroidX FileProvider without adding any behavior of its own.
 */
package com.belnoria.orcaposmobile.Globals

import androidx.core.content.FileProvider

class GenericFileProvider() : FileProvider() {}

/*
 * Holds a user's profile, with every field defaulting to an empty string so an instance can be
 * built with no arguments. Only id is non-nullable; each other field, including the linked social
 * account ids, may also be null.
 */
package com.seltelor.ch3plussso.networking.model

data class UserProfileModel(
        val id: String = "",
        val email: String? = "",
        val client_id: String? = "",
        val user_status: String? = "",
        val source: String? = "",
        val name: String? = "",
        val lastname: String? = "",
        val birthdate: String? = "",
        val sex: String? = "",
        val tel: String? = "",
        val created_at: String? = "",
        val updated_at: String? = "",
        val redirect_url: String? = "",
        val facebook_id: String? = "",
        val google_id: String? = "",
        val line_id: String? = "",
        val apple_id: String? = "",
        val image_url: String? = "",
)

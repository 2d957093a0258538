package com.norronix.app.models

/** Nombre d'éléments (canaux/films/séries) par catégorie. */
data class ProviderCategoryCount(val id: String, val name: String, val itemCount: Int)

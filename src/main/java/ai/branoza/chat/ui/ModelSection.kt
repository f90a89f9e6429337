package ai.branoza.chat.ui

// A heading and the models placed under it.
data class ModelSection(val title: String, val options: List<ModelOption>)

package io.lorralor.sdk.sectionsurvey.ui.dialog.video

/** Where a video answer stands. */
enum class RecordingStatus { ready, readyCount, recording, recorded }

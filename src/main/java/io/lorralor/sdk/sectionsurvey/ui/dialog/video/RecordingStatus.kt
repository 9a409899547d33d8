package io.lorralor.sdk.sectionsurvey.ui.dialog.video

/** Where a video answer's recording stands. */
enum class RecordingStatus { ready, readyCount, recording, recorded }

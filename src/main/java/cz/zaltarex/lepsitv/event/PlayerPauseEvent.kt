package cz.zaltarex.lepsitv.event

// Událost pro pozastavení přehrávání
// Event to apply Pause playback
class PlayerPauseEvent

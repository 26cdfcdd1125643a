package cz.zaltarex.lepsitv.event

// Událost pro spuštění určitého druhu přehrávání (video/audio)
// Event to initialize certain type of playback (video/audio)
class PlayerPlayEvent(val isRadio: Boolean)

package cz.zaltarex.lepsitv.event

// Událost pro posunutí video na další pro přehrávání
// Event to skip to next video for playback
class PlayerSkipToNextEvent

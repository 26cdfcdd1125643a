package cz.zaltarex.lepsitv.event

// Událost pro posunutí video na předešlé pro přehrávání
// Event to skip to previous video for playback
class PlayerSkipToPreviousEvent

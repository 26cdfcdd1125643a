package cz.zaltarex.lepsitv.event

// Událost při změně tokenu
// Event on token change
class NewTokenEvent

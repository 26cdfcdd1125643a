package cz.zaltarex.lepsitv.event

// Událost pro oznámení ukončení PiP služby
// Event that notifies about PiP service shutdown
class PlayerPipCloseEvent(val isForceClose: Boolean)

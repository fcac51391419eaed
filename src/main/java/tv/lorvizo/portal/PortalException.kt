package tv.lorvizo.portal

/** The portal refused what was asked, or the session it was asked over has ended. */
class PortalException(message: String) : Exception(message)

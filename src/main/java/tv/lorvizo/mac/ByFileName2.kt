package tv.lorvizo.mac

package com.dorbeno.j2me.game; public class Match {}

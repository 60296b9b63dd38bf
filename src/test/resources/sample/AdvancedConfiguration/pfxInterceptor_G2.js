// G2 interceptor
return true